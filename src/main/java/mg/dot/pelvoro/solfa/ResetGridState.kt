/*
 * Returns the grid to its idle state by closing the contextual menu and all three dialogs and
 * clearing the selection.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState

internal fun resetGridState(
    showContextualMenu: MutableState<Boolean>,
    showEditDialog: MutableState<Boolean>,
    showDetailDialog: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>,
    selectedIndex: MutableState<Int>,
    selectedGridIndex: MutableState<Int>,
    selectedTUO: MutableState<TimeUnitObject?>
) {
    showContextualMenu.value = false
    showEditDialog.value = false
    showDetailDialog.value = false
    showAddDialog.value = false
    // Both indices use -1 to mean no selection, paired with a null TimeUnitObject below.
    selectedIndex.value = -1
    selectedGridIndex.value = -1
    selectedTUO.value = null
}
