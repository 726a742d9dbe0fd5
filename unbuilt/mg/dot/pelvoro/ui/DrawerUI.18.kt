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
