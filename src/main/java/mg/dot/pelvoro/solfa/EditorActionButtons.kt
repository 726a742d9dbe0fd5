/*
 * Two composables for an editor screen: a row of icon buttons that pass each click straight to a
 * caller-supplied callback, and a column of per-voice labels. The label column scans the first ten
 * time units for each voice's earliest non-blank marker and keeps the results in a map that is
 * remembered per list. It then shows one line for each voice from 1 up to at least 4.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Holds no state; the caller owns every action and decides when undo is offered.
 */
@Composable
fun EditorActionButtons(
    isUndoVisible: Boolean,
    onUndo: () -> Unit,
    onBuild: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // When undo is hidden the button is left out entirely rather than disabled, so
        // SpaceBetween spreads the remaining three buttons across the row.
        if (isUndoVisible) {
            IconButton(onClick = onUndo) {
                Icon(
                    imageVector = Icons.Outlined.Undo,
                    contentDescription = "Annuler l'action",
                )
            }
        }
        IconButton(onClick = onBuild) {
            Icon(
                imageVector = Icons.Outlined.AutoAwesome,
                contentDescription = "Structurer à partir des marqueurs",
            )
        }
        IconButton(onClick = onSave) {
            Icon(
                imageVector = Icons.Outlined.Save,
                contentDescription = "Sauvegarder les données",
            )
        }
        IconButton(onClick = onClose) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Fermer l'éditeur",
            )
        }
    }
}

@Composable
fun VoiceLabelCell(
    tuoList: List<TimeUnitObject>,
    width: Dp,
    modifier: Modifier = Modifier
) {
    // First non-blank marker per voice, taken from the first 10 time units, sorted by voice number
    val aggregatedMarkers = remember(tuoList) {
        // Keyed on tuoList, so the scan reruns only when the list argument changes.
        val map = sortedMapOf<Int, String>()
        // A voice whose first marker appears after the tenth unit gets no label.
        tuoList.take(10).forEach { tuo ->
            tuo.voiceMarkers.forEach { (voice, marker) ->
                if (marker.isNotBlank() && !map.containsKey(voice)) {
                    map[voice] = marker
                }
            }
        }
        map
    }

    // An empty map yields null here, and 4 is used instead.
    val maxVoiceInData = aggregatedMarkers.keys.maxOrNull() ?: 4
    val finalMaxVoice = maxOf(maxVoiceInData, 4)
    val voiceLines = (1..finalMaxVoice).toList()

    Column(
        modifier = modifier
            .width(width)
            .padding(end = 0.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // Voices without a marker still emit an empty Text, so there are always finalMaxVoice
        // lines.
        voiceLines.forEach { voice ->
            val markerText = aggregatedMarkers[voice]?.trim() ?: ""

            // Forcing a single line with an ellipsis keeps a long marker inside the fixed cell
            // width.
            Text(
                text = markerText,
                modifier = Modifier.fillMaxWidth(),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSecondary,
                    fontWeight = FontWeight.Bold,
                    fontStyle = FontStyle.Italic
                )
            )
        }
    }
}
