/*
 * Composable pieces of the landscape drawer's floating action buttons and a few helpers for
 * seeking and volume. The share button and its pop-up menu are drawn together in one box, and the
 * menu's visibility comes entirely from the caller's isShareExpanded flag. The MIDI and close
 * buttons forward their clicks unchanged. Small offset functions halve a given distance, and the
 * helpers at the end pass seek and volume changes on to the shared screen model or the player.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.midi.FMediaPlayer
import unnamed.SharedScreenModel

// Share, MIDI and expand floating action buttons of the landscape drawer,
// with their slide and scale transitions, and the seek and volume handlers
// they use.
@Composable
private fun AnimatedVisibilityScope.landscapeShareButtons(
	isShareExpanded: Boolean,
    onToggleShareExpanded: () -> Unit,
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit
){
    // The box is exactly the button's 55 dp, so lifting the menu by 60 dp leaves a 5 dp gap above
    // the button's top edge; the FAB comes later in the Box, so it is drawn over the menu wherever
    // they overlap.
    Box(
        contentAlignment = Alignment.BottomStart,
        modifier = Modifier.size(55.dp)
    ) {
        // The share menu pops up above the share button and may overflow its width.
        AnimatedVisibility(
            visible = isShareExpanded,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(y = (-60).dp)
                .wrapContentWidth(unbounded = true),
            enter = fadeIn() + slideInHorizontally (
                initialOffsetX = ::enterSlideOffset
            ) + scaleIn(),
            exit = fadeOut() + slideOutHorizontally (
                targetOffsetX = ::exitSlideOffset
            ) + scaleOut()
        ) {
            shareMenuItems(onToggleQRCode, onTogglePrint, onExportMidi)
        }
        // The click only reports the toggle; the caller must flip isShareExpanded for the menu to
        // open or close.
        MyFAB(
            onClick = onToggleShareExpanded,
            size = 55.dp,
            icon = Icons.Filled.Share
        )
    }
}



/* ---------------------------------------------------------------------------

 Helper functions

 --------------------------------------------------------------------------- */



private fun beginSeekDrag(sharedScreenModel: SharedScreenModel, scope: CoroutineScope, newPos: Float) {
    // The dragging flag is set before the seek, and launch returns at once, so this returns before
    // SeekDragCoroutine finishes.
    sharedScreenModel.setDragging(true)
    sharedScreenModel.seekTo(newPos)
    scope.launch { SeekDragCoroutine(sharedScreenModel)() }
}
