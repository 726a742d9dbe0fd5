/*
 * Builds the floating control area for MIDI playback. When a player is present, it shows a MIDI
 * control panel; otherwise it shows a prompt to pick a piece. A stop button always sits on top of
 * either one. Play/pause, seek and master volume go through the shared screen model, while
 * per-track volume goes straight to the player.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.midi.FMediaPlayer
import unnamed.SharedScreenModel

@Composable
private fun AnimatedVisibilityScope.MainFloatingActionButtonsContent(
    player: FMediaPlayer?,
    isPos: Boolean,
    currentPos: Float,
    volumeLevel: Float,
    duration: Float,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box fills the full width, so the stop button's TopEnd alignment is measured against
        // the whole row rather than against the panel's own size.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp)
        ) {

            // A null player is the "nothing loaded" case; it falls through to the prompt text
            // below.
            player?.let {

                // Seeking is launched on the caller's coroutine scope, so the slider callback
                // returns at once instead of waiting for the seek.
                MidiControlPanel(
                    isPos = isPos,
                    currentPosition = currentPos,
                    duration = duration,
                    volumeLevel = volumeLevel,
                    solfaScrollState = solfaScrollState,
                    onPlayPause = { sharedScreenModel.togglePlayPause() },
                    onSeek = { newPos -> scope.launch { sharedScreenModel.seekTo(newPos) } },
                    onVolumeChange = { newVolume -> sharedScreenModel.setVolume(newVolume) },
                    onTrackVolumeChange = { index, volume ->
                        it.setTrackVolume(index, volume)
                    },
                    player = it,
                    sharedScreenModel = sharedScreenModel
                )

            } ?: run {

                Text("Sélectionner un morceau")
            }

            // Stop button pinned to the top-end corner, hides the MIDI controls
            Box(modifier = Modifier.align(Alignment.TopEnd).offset(-10.dp, -30.dp)) {
                // This callback only clears the model flag; it does not call the player directly.
                MyFAB(
                    onClick = { sharedScreenModel.setMidiCtrl(false) },
                    icon = Icons.Filled.StopCircle
                )
            }

        }
    }
}
