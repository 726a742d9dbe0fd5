/*
 * Builds the drawer's floating buttons and small playback helpers. ShareMenuFabs stacks a share
 * button under an animated panel of share options that is shown while the caller's expanded flag
 * is true. MidiControlFab is a single button that reports clicks. beginSeek marks the model as
 * dragging, seeks once, then keeps re-seeking until dragging is cleared; the volume helpers
 * forward straight to the model or player.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mg.dot.pelvoro.midi.FMediaPlayer
import unnamed.SharedScreenModel

// This file holds one section of the drawer's UI helpers: the share and MIDI
// floating buttons, and the seek and volume callbacks. The members below are
// declared elsewhere in the same file and are used by this section:
//   @Composable private fun MyFAB(onClick: () -> Unit, size: Dp, icon: ImageVector, isOpaque: Boolean)
//   @Composable private fun ShareOptions(onToggleQRCode: () -> Unit, onTogglePrint: () -> Unit, onExportMidi: () -> Unit, scope: AnimatedVisibilityScope)
@Composable
private fun ShareMenuFabs(
    isShareExpanded: Boolean,
    onToggleShareExpanded: () -> Unit,
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit,
    scope: AnimatedVisibilityScope
) {
    Box(Modifier.size(55.dp), contentAlignment = Alignment.BottomEnd) {
        // The panel sits 65dp above the bottom of the 55dp box and may grow wider than it. It
        // enters sliding from the left by half its width and leaves sliding right by half its
        // width.
        AnimatedVisibility(
            visible = isShareExpanded,
            modifier = Modifier.align(Alignment.BottomEnd).offset(y = (-65).dp).wrapContentWidth(align = Alignment.CenterHorizontally, unbounded = true),
            enter = fadeIn() + slideInHorizontally { -it / 2 } + scaleIn(),
            exit = fadeOut() + slideOutHorizontally { it / 2 } + scaleOut()
        ) {
            // Passes this AnimatedVisibility's own scope, not the scope parameter, so the options
            // animate with this panel.
            ShareOptions(onToggleQRCode = onToggleQRCode, onTogglePrint = onTogglePrint, onExportMidi = onExportMidi, this)
        }

        // Declared after the panel so it draws on top of it; a click only asks the caller to flip
        // the expanded flag.
        MyFAB(
            onClick = onToggleShareExpanded,
            icon = Icons.Filled.Share
        )
    }
}

//utils
private fun beginSeek(sharedScreenModel: SharedScreenModel, scope: CoroutineScope, newPos: Float) {
    // The flag is set before the loop is launched, otherwise the loop below would end at once.
    sharedScreenModel.setDragging(true)
    sharedScreenModel.seekTo(newPos)

    // Re-seeks every 5 ms until setDragging(false) is called elsewhere or the scope is cancelled;
    // nothing here ends it.
    scope.launch {
        while (sharedScreenModel.isDragging.value) {
            sharedScreenModel.seekTo(sharedScreenModel.currentPosition.value)
            delay(5)
        }
    }
}
/**
 * The index and volume are passed to the player unchanged.
 */
private fun changeVoiceVolume(player: FMediaPlayer, index: Int, volume: Float) = player.updateVoiceVolume(index, volume)
