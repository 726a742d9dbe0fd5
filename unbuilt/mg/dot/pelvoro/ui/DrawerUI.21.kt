/*
 * Lays out a right-aligned column of floating action buttons whose set depends on two caller-owned
 * flags. In edit mode it shows undo, save, close and a grid minus/plus pair; otherwise it shows a
 * share row with QR code, print and MIDI export, but only while isShareExpanded is true. The
 * function keeps no state and forwards every click to its matching callback, so the caller must
 * flip the flags itself.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each group has its own AnimatedVisibility, so flipping isEditMode slides the edit groups out
 * while the share group slides in.
 */
@Composable
fun LandscapeFloatingActionButtons(isEditMode: Boolean, isShareExpanded: Boolean, onUndoEdit: () -> Unit, onSaveEdit: () -> Unit, onCloseEdit: () -> Unit, onDescGrid: () -> Unit, onAddGrid: () -> Unit, onToggleQRCode: () -> Unit, onTogglePrint: () -> Unit, onExportMidi: () -> Unit, spacing: Dp) {
    // The spacing value separates the groups vertically, and End alignment keeps the narrower rows
    // flush with the right edge.
    Column(verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.End) {
        // Each group slides in and out by half of its own width.
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            MyFAB(onUndoEdit, icon = Icons.AutoMirrored.Default.Undo)
        }
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            MyFAB(onSaveEdit, icon = Icons.Filled.SaveAs)
        }
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            MyFAB(onCloseEdit, icon = Icons.Default.Close)
        }
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            // Minus and plus share one visibility block so they slide as a pair, 4.dp apart;
            // onDescGrid is wired to the Remove icon.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MyFAB(onDescGrid, 35.dp, Icons.Default.Remove)
                MyFAB(onAddGrid, 35.dp, Icons.Default.Add)
            }
        }
        // Because the share row sits inside two visibility blocks, it shows only when isEditMode
        // is false and isShareExpanded is true, so edit mode hides it even if the share flag stays
        // set.
        AnimatedVisibility(visible = !isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            Column(horizontalAlignment = Alignment.End) {
                AnimatedVisibility(visible = isShareExpanded, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The three share buttons get 55.dp, unlike the 35.dp grid pair, and sit
                        // 6.dp apart.
                        MyFAB(onToggleQRCode, 55.dp, Icons.Filled.QrCode2)
                        MyFAB(onTogglePrint, 55.dp, Icons.Filled.Print)
                        MyFAB(onExportMidi, 55.dp, Icons.Filled.AudioFile)
                    }
                }
            }
        }
    }
}
