/*
 * Reads and writes Compose state for a time-unit grid and turns contextual-menu clicks and index
 * selection into dialog flags. The read helpers return a State's current value, so a composable
 * calling them recomposes when it changes. The menu block hands ContextualMenu a remembered
 * handler that passes false to setShowContextualMenu and then chooses a dialog from the clicked
 * label. Selection stores the new index in two states, then selects the following TUO or clears
 * all three dialog flags.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import mg.dot.pelvoro.ContextualMenu
import unnamed.SharedScreenModel

private fun onToggleWithDegreeAndChord(toggleWithDegreeAndChord: MutableState<Boolean>, enabled: Boolean) {
    setToggleWithDegreeAndChord(toggleWithDegreeAndChord, enabled)
}

private fun onContextualMenuItemClicked(
    globalIndex: Int,
    showContextualMenu: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>,
    showDetailDialog: MutableState<Boolean>,
    item: String
) {
    // Each click is printed to standard output with its index and label.
    println("Clicked in TUO $globalIndex: $item")
    setShowContextualMenu(showContextualMenu, false)
    // Labels must match exactly; any other label only passes false for the detail dialog and
    // leaves the edit and add flags as they were.
    when (item) {
        "Modifier" -> setShowEditDialog(showEditDialog, true)
        "Ajouter" -> setShowAddDialog(showAddDialog, true)
        "Liste" -> setShowDetailDialog(showDetailDialog, true)
        else -> setShowDetailDialog(showDetailDialog, false)
    }
}

@Composable
private fun ContextualMenuBlock(
    globalIndex: Int,
    showContextualMenu: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>,
    showDetailDialog: MutableState<Boolean>
) {
    // The click handler is only rebuilt when the item's index changes.
    val onItemClick: (String) -> Unit = remember(globalIndex) {
        { item: String ->
            onContextualMenuItemClicked(
                globalIndex,
                showContextualMenu,
                showEditDialog,
                showAddDialog,
                showDetailDialog,
                item
            )
        }
    }
    ContextualMenu(onItemClick)
}

private fun onTuoIndexSelected(
    sharedScreenModel: SharedScreenModel,
    selectedIndex: MutableState<Int>,
    selectedGridIndex: MutableState<Int>,
    selectedTUO: MutableState<TimeUnitObject?>,
    showAddDialog: MutableState<Boolean>,
    showDetailDialog: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    newIndex: Int
) {
    setSelectedIndex(selectedIndex, newIndex)
    setSelectedGridIndex(selectedGridIndex, newIndex)
    // The TUO after newIndex is chosen, so newIndex 3 selects list element 4; for the last index
    // or beyond, getOrNull gives null.
    val nextTUO = sharedScreenModel.tuoList.value.getOrNull(newIndex + 1)
    if (nextTUO != null) {
        setSelectedTUO(selectedTUO, nextTUO)
    } else {
        setShowAddDialog(showAddDialog, false)
        setShowDetailDialog(showDetailDialog, false)
        setShowEditDialog(showEditDialog, false)
    }
}
