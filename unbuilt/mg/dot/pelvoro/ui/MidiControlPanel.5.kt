/*
 * Two private composables draw icon controls: a button that passes the player, the instrument
 * number and the piano flag to selectInstrument, and an overflow icon whose glyph follows an
 * expansion flag.
 */
package mg.dot.pelvoro.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import mg.dot.pelvoro.midi.FMediaPlayer

@Composable
private fun InstrumentIconButton(mediaPlayer: FMediaPlayer, selectedInstru: Int, isPianoSelected:MutableState<Boolean>) {
    IconButton(
        onClick  = { selectInstrument(mediaPlayer, selectedInstru, isPianoSelected) }
    ) {
        // Receives the same MutableState that the click handler gets, so the content and the click
        // share one flag.
        InstrumentIconContent(isPianoSelected)
    }
}

@Composable
private fun MoreOptionsIcon(expandedCtl: MutableState<Boolean>) {
    Icon(
        imageVector = if(isExpanded(expandedCtl)) Icons.Default.MoreHoriz else Icons.Default.MoreVert,
        contentDescription = "More",
        tint = MaterialTheme.colorScheme.onSecondary
    )
}
