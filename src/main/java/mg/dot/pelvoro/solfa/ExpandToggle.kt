/*
 * Invoking it opens the group at index, or collapses it if already open; one stays open.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState

private class ExpandToggle(private val index: Int, private val expandedGroupIndex: MutableState<Int?>) :
    () -> Unit {
    override fun invoke() {
        expandedGroupIndex.value = if (expandedGroupIndex.value == index) null else index

    }
}
