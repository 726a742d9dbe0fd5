/*
 * Renders one lazy-list entry as an ExpandableGroup, marked expanded when the shared
 * expandedGroupIndex equals its index. Its callbacks are kept with remember, so a new ExpandToggle
 * is built only when index changes and a new SelectMarker only when either callback changes.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class MarkerGroupItem(
    private val items: List<Any?>,
    private val onMarkerSelected: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val expandedGroupIndex: MutableState<Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
    {
        // The cast throws ClassCastException if the entry at index is not a MarkerGroup.
        val group = items[index] as MarkerGroup
        val isExpanded = expandedGroupIndex.value == index
        val onToggle = remember(index) { ExpandToggle(index, expandedGroupIndex) }
        val onSelect = remember(onMarkerSelected, onDismiss) { SelectMarker(onMarkerSelected, onDismiss)}
        ExpandableGroup(
            group = group,
            isExpanded = isExpanded,
            onToggle = onToggle,
            onMarkerSelected = onSelect
        )
    }

}
