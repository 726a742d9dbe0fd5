/*
 * Stores the first positive width, then flags a resize when a later positive width differs from
 * it; non-positive widths are ignored.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState

fun trackGridWidth(
    widthPx: Int,
    initialWidthPx: MutableState<Int?>,
    hasResized: MutableState<Boolean>,
) {
    if (widthPx > 0) {
        if (initialWidthPx.value == null) {
            initialWidthPx.value = widthPx
        } else if (widthPx != initialWidthPx.value) {
            hasResized.value = true
        }
    }
}
