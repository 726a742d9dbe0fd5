/*
 * Each private composable draws one MyFAB, or a Row of them, and passes its click straight to a
 * callback parameter, so no state lives here: the callers own every action and the search flag.
 * All are extensions on AnimatedVisibilityScope, so they can only be called where that scope is
 * the receiver, as inside AnimatedVisibility content.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// Contents of the animated button groups shown by MainFloatingActionButtons.

@Composable
private fun AnimatedVisibilityScope.UndoEditFAB(onUndoEdit: () -> Unit) {
    MyFAB(
        onClick = onUndoEdit,
        icon = Icons.AutoMirrored.Default.Undo
    )
}

@Composable
private fun AnimatedVisibilityScope.SaveEditFAB(onSaveEdit: () -> Unit) {
    MyFAB(
        onClick = onSaveEdit,
        icon = Icons.Filled.SaveAs
    )
}

@Composable
private fun AnimatedVisibilityScope.CloseEditFAB(onCloseEdit: () -> Unit) {
    MyFAB(
        onClick = onCloseEdit,
        icon = Icons.Default.Close
    )
}

@Composable
private fun AnimatedVisibilityScope.GridButtons(onDescGrid: () -> Unit, onAddGrid: () -> Unit) {
    // The grid pair sits 4.dp apart and gets an explicit 30.dp size, while every other button here
    // uses MyFAB's default size.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Remove is wired to onDescGrid and placed to the left of Add, giving a minus then plus
        // pair.
        MyFAB(
            onClick = onDescGrid,
            size = 30.dp,
            icon = Icons.Default.Remove
        )
        MyFAB(
            onClick = onAddGrid,
            size = 30.dp,
            icon = Icons.Default.Add
        )
    }
}

@Composable
private fun AnimatedVisibilityScope.SearchToggleButton(onToggleSearch: () -> Unit, isSearchActive: Boolean) {
    // The icon shows Close while isSearchActive is true and Search otherwise, but the same
    // onToggleSearch fires in both states, so the caller must flip the flag for the icon to
    // change.
    MyFAB(
        onClick = onToggleSearch,
        icon = if (isSearchActive) Icons.Default.Close else Icons.Default.Search,
    )
}

@Composable
private fun AnimatedVisibilityScope.ExportButtons(
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit
) {
    // The export buttons sit 8.dp apart, wider than the grid pair's 4.dp, in the order QR code,
    // print, then onExportMidi.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MyFAB(onClick = onToggleQRCode, icon = Icons.Filled.QrCode2)
        MyFAB(onClick = onTogglePrint, icon = Icons.Filled.Print)
        MyFAB(onClick = onExportMidi, icon = Icons.Filled.AudioFile)
    }
}
