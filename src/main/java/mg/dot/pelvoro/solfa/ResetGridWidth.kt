/*
 * Clears the resize flag and forgets the first recorded width, so tracking restarts.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState

fun resetGridWidth(
    hasResized: MutableState<Boolean>,
    initialWidthPx: MutableState<Int?>,
) {
    hasResized.value = false
    initialWidthPx.value = null
}
