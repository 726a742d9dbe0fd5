/*
 * Renders one time unit's chord label as a text button inside a grid column. The unit's notes for
 * voices 1 to 4 go to the harmonic analyzer, which gives either a degree or a chord name that
 * follows the shared song key and transposition interval. The caller owns the toggle flag and gets
 * the flipped value on click.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import unnamed.SharedScreenModel

// Draws the chord row button of a time unit; clicking it asks the caller to switch
// between the degree and the chord name.
@Composable
internal fun TuoChordRowItem(
    tuo: TimeUnitObject,
    sharedScreenModel: SharedScreenModel,
    gridWidthDp: Dp,
    gridColumnCount: Int,
    toggleWithDegreeAndChord: Boolean,
    onToggleChange: (Boolean) -> Unit,
    modifier: Modifier
    ) {
        // Index 0 is skipped, and voices with no note are dropped rather than stored as null, so
        // notes at indices 0..2 give a map with keys 1 and 2.
        val chordMap = (1..4).mapNotNull { voice ->
            tuo.tuNotes.getOrNull(voice)?.toString()?.let { noteStr -> voice to noteStr }
        }.toMap()

        val degreeName = remember(chordMap) {
            // An empty map gives null, which the button shows as empty text.
            if (chordMap.isNotEmpty()) HarmonicAnalyzer.analyzeDegree(chordMap) else null
        }

        // Collected as state so that a new transposition interval recomposes this item and the
        // chord name is recomputed.
        val appliedInterval by sharedScreenModel.transpositionInterval.collectAsState()
        val songKey = sharedScreenModel.songKey.value

        // Keyed on key and interval as well as the notes, because the chord name depends on all
        // three while the degree depends only on the notes.
        val chordName = remember(chordMap, songKey, appliedInterval) {
            if (chordMap.isNotEmpty()) {
                HarmonicAnalyzer.analyzeChordName(chordMap, songKey, appliedInterval)
            } else null
        }

        Column(
            modifier = Modifier.width(gridWidthDp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val maxFontSize = 12.sp
            val minFontSize = 10.sp
            var currentFontSize by remember { mutableStateOf(maxFontSize) }

            TextButton(
                onClick = { onToggleChange(!toggleWithDegreeAndChord) },
                modifier = modifier,
                contentPadding = PaddingValues(0.dp)
            ) {
                // Shrinks the text until it fits, down to minFontSize
                Text(
                    text = if (toggleWithDegreeAndChord) chordName ?: "" else degreeName ?: "",
                    fontSize = currentFontSize,
                    maxLines = 1,
                    softWrap = false,
                    onTextLayout = { result ->
                        if (result.hasVisualOverflow && currentFontSize > minFontSize) {
                            // Each overflowing layout lowers the size by 1sp and triggers another
                            // layout, so 12sp steps to 11sp and then 10sp; nothing here raises it
                            // again.
                            currentFontSize = (currentFontSize.value - 1f).sp
                        }
                    }
                )
            }
        }
}
