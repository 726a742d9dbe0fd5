package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import mg.dot.pelvoro.midi.FMediaPlayer

// Slides the new BPM value in from the side it moved toward, fading as it goes.
private fun AnimatedContentTransitionScope<Int>.bpmTransition(): ContentTransform =
    if (targetState > initialState) {
        (slideInHorizontally { it } + fadeIn()) togetherWith (slideOutHorizontally { -it } + fadeOut())
    } else {
        (slideInHorizontally { -it } + fadeIn()) togetherWith (slideOutHorizontally { it } + fadeOut())
    }

// A BPM value in the picker; tapping a value other than the current one jumps the tempo to it.
@Composable
private fun BpmLabel(
    displayedBpm: Int,
    currentBpm: Int,
    tempo: MutableState<Float>,
    mediaPlayer: FMediaPlayer
) {
    // Only the value equal to the current BPM counts as the centre. It is drawn bold and white,
    // and its tap is disabled, so tapping it never calls updateTempoToBpm.
    val isCenter = displayedBpm == currentBpm
    // Clipping comes before clickable, so the press ripple is bounded by the circle. Padding comes
    // after it, so the 2dp side padding is inside the tappable area.
    Text(
        text = "$displayedBpm",
        style = if (isCenter) 
            MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold) 
        else 
            MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Normal),
        color = if (isCenter) Color.White else Color.Gray.copy(alpha = 0.4f),
        modifier = Modifier
            .clip(CircleShape) 
            .clickable(enabled = !isCenter) { updateTempoToBpm(mediaPlayer, tempo, displayedBpm) } 
            .padding(horizontal = 2.dp)
    )
}
