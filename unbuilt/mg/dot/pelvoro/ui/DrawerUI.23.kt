/*
 * Builds the landscape MIDI overlay. When a player is loaded, it wires callbacks into
 * MidiControlPanel that forward to SharedScreenModel and the landscape helper functions. When no
 * player is loaded, it shows a text prompt instead. A stop button is always drawn on top. Each
 * callback is remembered, so the panel gets the same lambda instance across recompositions until
 * that callback's keys change.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.midi.FMediaPlayer
import unnamed.SharedScreenModel

// Content of the landscape floating action buttons: the MIDI control panel, or a prompt
// when no player is loaded, with a stop button in the top-right corner.
@Composable
private fun AnimatedVisibilityScope.landscapeFloatingActionButtons(
    player: FMediaPlayer?,
    isPos: Boolean,
    currentPos: Float,
    volumelevel: Float,
    duration: Float,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope
){
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box (modifier = Modifier.fillMaxWidth().padding(top=15.dp))
        {
            if( player != null ){
                // This is keyed only on sharedScreenModel, so a new lambda is made only when the
                // model instance changes. Without remember, MidiControlPanel would receive a
                // changed parameter on every recomposition.
                val togglePlayPause = remember(sharedScreenModel){
                    {
                        sharedScreenModel.togglePlayPause()
                    }
                }
                // This is keyed on both the model and the scope because landscapeSeekChanged
                // receives the scope. Passing in a different CoroutineScope produces a new
                // callback bound to it.
                val onSeek = remember(sharedScreenModel,scope){
                    { newPos: Float ->
                        landscapeSeekChanged(sharedScreenModel,scope,newPos)
                    }
                }
                val onVolume = remember(sharedScreenModel){
                    { newVolume: Float ->
                        landscapeVolumeChanged(sharedScreenModel,newVolume)
                    }
                }
                // This is keyed on player, so loading a different FMediaPlayer rebuilds the
                // callback to target the new player instead of the previous one.
                val onTrack = remember(player){
                    { trackIndex: Int, volume:Float ->
                        landscapeTrackSelected(player,trackIndex,volume)
                    }
                }
                // The arguments are positional and must follow MidiControlPanel's parameter order.
                // Swapping two Float values, such as currentPos and volumelevel, would still
                // compile but pass the wrong data.
                MidiControlPanel(
                    isPos,
                    currentPos,
                    volumelevel,
                    duration,
                    solfaScrollState,
                    togglePlayPause,
                    onSeek,
                    onVolume,
                    onTrack,
                    player,
                    sharedScreenModel
                )
            }else {
                Text(text = "Sélectionner un morceau")
            }
            // Stop button overlaid at the top-right corner
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-10).dp, y = (-30).dp)
            ) {
                // This sits outside the player null check, so the stop button is shown and works
                // even when no player is loaded.
                val onStop = remember(sharedScreenModel){
                    {
                        sharedScreenModel.setMidiCtrl(false)
                    }
                }
                MyFAB(
                    onClick = onStop,
                    icon = Icons.Filled.StopCircle,
                )
            }
        }
    }
}
