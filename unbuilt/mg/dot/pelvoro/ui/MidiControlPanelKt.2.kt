/*
 * Draws the tempo control of the MIDI control panel as one rounded row. Each element reads the
 * shared tempo state through midiControlPanelTempo. The row holds an optional minus button, three
 * neighbouring whole BPM values, an optional plus button and a "bpm" label. Both buttons pass the
 * media player and that same MutableState to updateTempoByBpmStep, with steps of -10 and +10. The
 * displayed values and both buttons' visibility follow from the next recomposition after that
 * state changes.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import mg.dot.pelvoro.midi.FMediaPlayer

// Tempo row: step buttons around the animated BPM values, followed by the unit label.
@Composable
private fun AnimatedVisibilityScope.midiControlPanelRowContent(
    mediaPlayer: FMediaPlayer,
    tempo: MutableState<Float>
) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The inner row is a fixed 45 dp pill that holds the buttons, the values and the
                // label.
                Row(
                    modifier = Modifier
                        .height(45.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF2C3135))
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically)
                {
                    // The minus button shows only while the tempo is at least 40, so at 40.0 it is
                    // shown and at 39.9 it disappears.
                    if (midiControlPanelTempo(tempo = tempo) >= 40.0) {
                        IconButton(
                            onClick = remember(mediaPlayer) { { updateTempoByBpmStep(mediaPlayer, tempo, -10) } },
                            modifier = Modifier.background(Color(0xFF2C3130))
                        ) {
                            Icon(Icons.Default.Remove, contentDescription = "RemoveBpm", tint = Color.White)
                        }
                    }
                    // The conversion to Int truncates, so a tempo of 120.7 gives 120, and the
                    // slots below show 119, 120 and 121.
                    val currentBpmInt = midiControlPanelTempo(tempo = tempo).toInt()
                    Row(
                        modifier = Modifier.padding(horizontal = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each slot animates on its own when its value changes, so a +10 step
                        // turns 119, 120, 121 into 129, 130, 131. The transition comes from
                        // midiControlPanelBpmTransform, and each slot's content also gets
                        // currentBpmInt to compare against its own value.
                        listOf(currentBpmInt - 1, currentBpmInt, currentBpmInt + 1).forEach { bpmValue ->
                            AnimatedContent(
                                targetState = bpmValue,
                                transitionSpec = { midiControlPanelBpmTransform(scope = this@AnimatedContent) },
                                modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)
                            ) { targetBpm ->
                                midiControlPanelBpmContent(currentBpmInt = currentBpmInt, mediaPlayer = mediaPlayer, tempo = tempo, targetBpm = targetBpm)
                            }
                        }
                    }
                    // The plus button shows only up to and including 320, so at 320.0 it is shown
                    // and at 320.5 it is hidden.
                    if (midiControlPanelTempo(tempo) <= 320f) {
                        IconButton(
                            onClick = remember(mediaPlayer) { { updateTempoByBpmStep(mediaPlayer, tempo, 10) } },
                            modifier = Modifier.background(Color(0xFF2C3130))
                        ) {
                            Icon(Icons.Default.Add, contentDescription = "AddBpm", tint = Color.White)
                        }
                    }
                    // The unit label is drawn at 60 percent opacity, with the body text size of
                    // the current theme.
                    Text(
                        text = "bpm",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
        }
}
