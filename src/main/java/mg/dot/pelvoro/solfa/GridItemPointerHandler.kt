/*
 * Turns taps on one grid cell into editing actions or playback control by writing shared Compose
 * states and calling the shared screen model. In edit mode, a tap and a double tap both store this
 * cell's index, tap offset and time unit in the selection states. The tap then raises the edit
 * dialog flag, and the double tap raises the contextual menu flag. Outside edit mode, a double tap
 * does nothing. Each single tap there either moves the A-B loop setup one step forward or seeks
 * playback to this cell.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.russhwolf.settings.Settings

import unnamed.SharedScreenModel
import unnamed.SharedScreenModel.ABModeState

// Handle tap gestures: In edit mode, show edit menu; otherwise use AB-mode
    internal class GridItemPointerHandler(
        private val globalIndex: Int,
        private val oneTUO: TimeUnitObject,
        private val editMode: androidx.compose.runtime.State<Boolean>,
        private val selectedGridIndex: MutableState<Int>,
        private val menuOffset: MutableState<Offset>,
        private val selectedTUO: MutableState<TimeUnitObject?>,
        private val selectedIndex: MutableState<Int>,
        private val showContextualMenu: MutableState<Boolean>,
        private val prefs: Settings,
        private val sharedScreenModel: SharedScreenModel,
        private val showEditDialog: MutableState<Boolean>,
        private val abModeState: androidx.compose.runtime.State<ABModeState>,
    ) : PointerInputEventHandler {
        override suspend fun PointerInputScope.invoke() {
            // Because onDoubleTap is supplied, detectTapGestures passes a single tap to onTap only
            // after the double-tap timeout, so a double tap never also fires onTap.
            detectTapGestures(
                onDoubleTap = { offset ->
                    // In edit mode, show the contextual menu on double tap.
                    if (editMode.value) {
                        selectedGridIndex.value = globalIndex
                        menuOffset.value = offset
                        selectedTUO.value = oneTUO
                        selectedIndex.value = globalIndex
                        showContextualMenu.value = true
                    }
                },
                onTap = { offset ->
                    if (editMode.value) {
                        // Update the selection on tap and open the edit dialog.
                        selectedGridIndex.value = globalIndex
                        menuOffset.value = offset
                        selectedTUO.value = oneTUO
                        selectedIndex.value = globalIndex
                        showEditDialog.value = true
                    } else {
                        // The smart-point setting is read on every tap and counts as enabled when
                        // the key has never been stored.
                        val enableSmartP = prefs.getBoolean("smartBpoint", true)
                        // Taps move the state from WAITING_FOR_A to WAITING_FOR_B to LOOP_ACTIVE;
                        // when smart points are enabled, the model may adjust each point from this
                        // cell's index.
                        when (abModeState.value) {
                            ABModeState.WAITING_FOR_A -> {
                                val actualPointA =
                                    if (enableSmartP) {
                                        sharedScreenModel.calculateSmartPointA(globalIndex)
                                    } else {
                                        globalIndex
                                    }
                                sharedScreenModel.mediaPlayer?.setPointA(actualPointA)
                                sharedScreenModel.setABModeState(ABModeState.WAITING_FOR_B)
                            }
                            ABModeState.WAITING_FOR_B -> {
                                val actualPointB =
                                    if (enableSmartP) {
                                        sharedScreenModel.calculateSmartPointB(globalIndex)
                                    } else {
                                        globalIndex
                                    }
                                sharedScreenModel.mediaPlayer?.setPointB(actualPointB)
                                sharedScreenModel.setABModeState(ABModeState.LOOP_ACTIVE)
                            }
                            // With no point pending, the tap moves playback to this cell and marks
                            // it as the active index, also while a loop is active.
                            ABModeState.IDLE, ABModeState.LOOP_ACTIVE -> {
                                sharedScreenModel.seekToGrid(globalIndex)
                                sharedScreenModel.updateActiveIndexByIndex(globalIndex)
                            }
                        }
                    }
                },
            )
        }
    }
