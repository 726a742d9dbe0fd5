/*
 * Draws a horizontal MIDI playback bar with four evenly spaced controls: instrument toggle,
 * play/pause, AB loop and SATB tools. Playback and loop state come in from the caller as isPause
 * and abModeState, and taps go back out through callbacks. The instrument choice and the
 * SATB-tools flag are local remembered state. The instrument toggle flips its own flag and then
 * sends the matching program code to the optional media player, so the icon and the player's
 * instrument change together.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.ic_mixer_satb
import pelvoro.composeapp.generated.resources.ic_organ
import mg.dot.pelvoro.midi.FMediaPlayer
import org.jetbrains.compose.resources.painterResource
import unnamed.SharedScreenModel

/**
 * The panel only displays isPause and abModeState and never changes them. With a null mediaPlayer,
 * the instrument toggle still swaps the icon but no instrument change is sent anywhere.
 */
@Composable
fun MidiControlPanel(
    isPause: Boolean,
    onPlayPauseClick: () -> Unit,
    modifier: Modifier = Modifier,
    mediaPlayer: FMediaPlayer? = null,
    selectedInstru: Int,
    abModeState: State<SharedScreenModel.ABModeState>,
    onABButtonClick: (() -> Unit)?
) {
    // Starts true, so the first render shows the piano icon. The flag is remembered only in this
    // composition and is never read back from the player.
    val isPianoSelected = remember { mutableStateOf(true) }
    // Starts false and is owned here. It is handed on as a MutableState, not a plain value.
    val showSATBTools = remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // Instrument toggle //
        IconButton(
            onClick = {
                toggleInstrument(mediaPlayer, selectedInstru, isPianoSelected)
            },
            modifier = Modifier
                .padding(8.dp)
                .size(44.dp)
        ) {
            // Reads isPianoSelected.value, so the write in toggleInstrument recomposes this icon.
            instrumentIcon(isPianoSelected)
        }

        // Play/Pause button column //
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(8.dp)
        ) {
            playPauseButton(onPlayPauseClick, isPause)
        }

        // AB Loop button column //
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(8.dp)
        ) {
            abLoopButton(onABButtonClick, abModeState)
        }
        
        // SATB Tools column //
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(8.dp)
        ) {
            // The caller's modifier is applied only to the outer row.
            satbButton(Modifier, showSATBTools)
        }
    }
}

/**
 * WAITING_FOR_B and LOOPING both fill the button with the primary color, and every other state
 * leaves it transparent. The text turns white in both of those states, but the icon turns white
 * only in LOOPING. So while waiting for B, the button shows white text with a black icon.
 */
@Composable
private fun abLoopButton(
    onABButtonClick: (() -> Unit)?,
    abModeState: State<SharedScreenModel.ABModeState>
) {
    // Determine button state & content
    val abStateVal = abModeState.value
    val isWaitingForB = abStateVal == SharedScreenModel.ABModeState.WAITING_FOR_B
    val isLooping = abStateVal == SharedScreenModel.ABModeState.LOOPING
    val abButtonText = "AB"
    val backgroundColor =
        if (isWaitingForB || isLooping) MaterialTheme.colorScheme.primary else Color.Transparent

    // The safe call makes a null callback turn the button inert without showing it as disabled.
    OutlinedButton(
        onClick = { onABButtonClick?.invoke() },
        colors = ButtonDefaults.outlinedButtonColors(containerColor = backgroundColor)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = abButtonText,
                color = if (!isWaitingForB && !isLooping) Color.Black else Color.White,
                fontSize = MaterialTheme.typography.titleLarge.fontSize
            )
            Icon(
                imageVector = Icons.Default.Loop,
                contentDescription = "AB Looping",
                modifier = Modifier.size(16.dp),
                tint = if (isLooping) Color.White else Color.Black
            )
        }
    }
}

@Composable
private fun playPauseButton(
    onPlayPauseClick: () -> Unit,
    isPause: Boolean
) {
    // The size is applied before the background, so the primary circle fills the full 48dp.
    IconButton(
        onClick = onPlayPauseClick,
        modifier = Modifier
            .size(48.dp)
            .background(
                color = MaterialTheme.colorScheme.primary,
                shape = androidx.compose.foundation.shape.CircleShape
            )
    ) {
        // The icon shows the action a tap would take: when paused it shows the play arrow,
        // otherwise pause.
        Icon(
            imageVector = if (isPause) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            contentDescription = "Play/Pause",
            tint = Color.White
        )
    }
}

/**
 * The flag is flipped first and the new value then picks the code. Starting from piano, the first
 * tap sets false and sends 16, and the next tap sets true and sends selectedInstru. selectedInstru
 * is the value captured when the click lambda was last composed.
 */
private fun toggleInstrument(
    mediaPlayer: FMediaPlayer?,
    selectedInstru: Int,
    isPianoSelected: MutableState<Boolean>
) {
    isPianoSelected.value = !isPianoSelected.value
    // Piano plays the selected instrument, organ uses program 16
    val instrumentCode = if (isPianoSelected.value) {
        selectedInstru
    } else {
        16
    }
    // When mediaPlayer is null this call is skipped, but the flag has already flipped, so only the
    // icon changes.
    mediaPlayer?.changeInstru(instrumentCode)

}

@Composable
private fun instrumentIcon(isPianoSelected: MutableState<Boolean>) {
    if (isPianoSelected.value) {
        Icon(
            tint = MaterialTheme.colorScheme.onSecondary,
            imageVector = Icons.Default.Piano,
            contentDescription = "Piano"
        ) // Pour PIANO
    } else {
        // The organ icon comes from a painter resource with an explicit 25dp size, while the piano
        // vector uses Icon's default size.
        Icon(
            painter = painterResource(Res.drawable.ic_organ),
            contentDescription = "Orgue",
            modifier = Modifier.size(25.dp),
            tint = MaterialTheme.colorScheme.onSecondary
        )
    }
}
