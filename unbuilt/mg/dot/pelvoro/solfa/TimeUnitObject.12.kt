/*
 * Draws one cell of a solfa grid for a single TimeUnitObject: a fixed-width Box carries the
 * hairpin, keyboard-selection and hover styling, and the note content is drawn inside it. Pointer
 * gestures go to timeUnitPointerHandler, which writes the shared selection, menu offset and dialog
 * flags. This composable then reads those flags back to decide whether to show the contextual
 * Popup or the edit dialog. Every cell receives the same hoisted state holders, so only the cell
 * whose globalIndex equals selectedIndex shows a menu or dialog. Saving from the dialog goes
 * through onEditDialogAction with those same holders.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.russhwolf.settings.Settings
import kotlin.math.roundToInt
import unnamed.SharedScreenModel

/**
 * Takes State and MutableState holders instead of plain values. The pointer handler and callbacks
 * created under remember can then read and write the current value at event time rather than a
 * value captured when they were built.
 */
@Composable
private fun CachedTimeUnit(
    gridWidthDp: Float,
    gridColumnCount: Int,
    globalIndex: Int,
    isSelectedByKeyboard: Boolean,
    interactionSource: MutableInteractionSource,
    editModeState: State<Boolean>,
    oneTUO: TimeUnitObject,
    prefs: Settings,
    abModeState: State<Boolean>,
    sharedScreenModel: SharedScreenModel,
    hairPinStateHolder: State<HairPinState>,
    isHoveredState: State<Boolean>,
    selectedGridIndexState: MutableState<Int?>,
    menuOffsetState: MutableState<Offset>,
    selectedTUOState: MutableState<TimeUnitObject?>,
    selectedIndexState: MutableState<Int>,
    showContextualMenuState: MutableState<Boolean>,
    showEditDialogState: MutableState<Boolean>,
    currentStanza: Int,
    isActive: Boolean,
    focusRequester: FocusRequester,
    hairpinByEndBlock: Map<Int, HairpinRange>,
    isInABrange: Boolean,
    showAddDialogState: MutableState<Boolean>,
    showDetailDialogState: MutableState<Boolean>
) {
    val editMode by editModeState
    val abMode by abModeState
    val hairPinState by hairPinStateHolder
    val isHovered by isHoveredState
    val menuOffset by menuOffsetState
    val selectedTUO by selectedTUOState
    val selectedIndex by selectedIndexState
    // Declared with var so the dismiss lambdas below can assign through to the shared
    // MutableState; clearing the flag here clears it for every cell holding the same holder.
    var showContextualMenu by showContextualMenuState
    var showEditDialog by showEditDialogState
    var showAddDialog by showAddDialogState
    var showDetailDialog by showDetailDialogState

    // Each cell gets an equal share of the grid width, for example 600 wide across 12 columns
    // gives 50.dp per cell.
    Box(
        modifier = Modifier
            .width((gridWidthDp / gridColumnCount).dp)
            // Add visual feedback for HairPin pending state
            .then(
                if (hairPinState.isPending() && hairPinState.gridIndex == globalIndex) {
                    Modifier.background(
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.3f),
                        RoundedCornerShape(4.dp)
                    )
                } else {
                    Modifier
                }
            )
            // Keyboard selection border (only when edit mode is on)
            .border(
                width = if (isSelectedByKeyboard && editMode == true) 2.dp else 0.dp,
                color = if (isSelectedByKeyboard && editMode == true)
                    MaterialTheme.colorScheme.error
                else
                    Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            // Mouse hover effect (subtle background)
            .background(
                if (isHovered) MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.05f)
                else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            // Extra border when keyboard selected AND edit mode is on
            .then(
                if (isSelectedByKeyboard && editMode == true) {
                    Modifier.border(
                        2.dp,
                        MaterialTheme.colorScheme.error, RoundedCornerShape(4.dp)
                    )
                } else {
                    Modifier
                }
            )
            .then(
                if (isHovered) {
                    Modifier.background(
                        MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.05f),
                        RoundedCornerShape(4.dp)
                    )
                } else {
                    Modifier
                }
            )
            .hoverable(interactionSource = interactionSource)
            // Pointer handling for this cell, re-created when its inputs change
            .pointerInput(
                globalIndex,
                remember(editModeState, globalIndex, oneTUO, prefs, abModeState, sharedScreenModel) {
                    // remember rebuilds the handler only when one of its keys changes.
                    // pointerInput restarts its gesture coroutine when globalIndex or the handler
                    // changes. The selection and dialog holders are not keys because the handler
                    // writes through them directly.
                    timeUnitPointerHandler(
                        globalIndex = globalIndex,
                        oneTUO = oneTUO,
                        editMode = editModeState,
                        selectedGridIndex = selectedGridIndexState,
                        menuOffset = menuOffsetState,
                        selectedTUO = selectedTUOState,
                        selectedIndex = selectedIndexState,
                        showContextualMenu = showContextualMenuState,
                        prefs,
                        sharedScreenModel,
                        showEditDialog = showEditDialogState,
                        abMode = abModeState
                    )
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {

        // Collects transpToCInt as Compose state, so this cell recomposes whenever that value
        // changes and passes the new interval down.
        val currentInterval by sharedScreenModel.transpToCInt.collectAsState()
        // The fifth argument merges keyboard selection with edit mode. The hairpin is looked up by
        // the cell's numBlock and is null when the map has no entry for that block.
        TimeUnitComposable(
            oneTUO, currentStanza, gridColumnCount,
            isActive,
            isSelectedByKeyboard && editMode == true,
            focusRequester, currentInterval, hairpinByEndBlock[oneTUO.numBlock], isInABrange,
            abMode
        )

        // Contextual menu for the selected cell
        if (showContextualMenu && selectedIndex == globalIndex) {
            // The float menuOffset is rounded to whole pixels, for example (12.6, 40.2) becomes
            // (13, 40).
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(
                    x = menuOffset.x.roundToInt(),
                    y = menuOffset.y.roundToInt()
                ),
                onDismissRequest = remember { { showContextualMenu = false } }
            ) {
                // Receives the holders themselves so a menu choice can switch the menu off and
                // raise the edit, add or detail flag.
                contextualMenuContent(
                    globalIndex,
                    showContextualMenuState,
                    showEditDialogState,
                    showAddDialogState,
                    showDetailDialogState
                )
            }
        }

        // Edit / detail dialog for the selected cell
        val currentSelected = selectedTUO
        // The dialog opens for either the edit or the detail flag. It also needs a non-null
        // selection that belongs to this cell. currentSelected is a local copy so it can be
        // smart-cast to non-null.
        when {
            (showEditDialog || showDetailDialog)
                    && currentSelected != null
                    && selectedIndex == globalIndex -> {
                // A null file content becomes an empty string, which splits into a single empty
                // line rather than an empty list.
                val fileC = (sharedScreenModel.fileContent.value ?: "")
                val lines: List<String> = fileC.split("\n")
                // onSave's lambda parameter shadows the outer globalIndex, so the index reported
                // by the dialog is what reaches onEditDialogAction.
                TuoEditDialogWrapper(
                    currentSelected = currentSelected,
                    globalIndex = globalIndex,
                    currentBlock = currentStanza,
                    menuOffset = menuOffset,
                    sharedScreenModel = sharedScreenModel,
                    lines = lines,
                    onDismissAddEdit = remember {
                        {
                            // This dismiss path clears all three dialog flags, detail included.
                            showAddDialog = false
                            showDetailDialog = false
                            showEditDialog = false
                        }
                    },
                    onDismissAll = remember {
                        {
                            // This dismiss path clears only the add and edit flags and leaves
                            // showDetailDialog as it was.
                            showAddDialog = false
                            showEditDialog = false
                        }
                    },
                    onSave = remember(sharedScreenModel) {
                        { globalIndex: Int ->
                            onEditDialogAction(
                                sharedScreenModel = sharedScreenModel,
                                globalIndex = globalIndex,
                                selectedIndex = selectedIndexState,
                                selectedGridIndex = selectedGridIndexState,
                                selectedTUO = selectedTUOState,
                                showAddDialog = showAddDialogState,
                                showDetailDialog = showDetailDialogState,
                                showEditDialog = showEditDialogState
                            )
                        }
                    }
                )
            }
        }
    }
}
