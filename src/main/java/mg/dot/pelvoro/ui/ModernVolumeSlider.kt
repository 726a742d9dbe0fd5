/*
 * Draws a compact volume control: a rounded pill-shaped row holding an icon that reflects the
 * current level, followed by a slider with no thumb. The composable keeps no state of its own. The
 * caller passes `volume` in and must pass each value reported through `onVolumeChange` back in, or
 * the slider will not move. The icon and its tint are derived from `volume` again on every
 * recomposition.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModernVolumeSlider(volume: Float, onVolumeChange: (Float) -> Unit) {
    Column {
        Row(
            modifier = Modifier
                .height(42.dp)
                .background(
                    color = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.1f),
                    shape = CircleShape
                )
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chooses the icon by level, using the slider's default 0..1 range: exactly 0 gives
            // VolumeOff, 0.3 gives VolumeDown, and 0.5 or above gives VolumeUp.
            val volumeIcon = when {
                volume == 0f -> Icons.AutoMirrored.Filled.VolumeOff
                volume < 0.5f -> Icons.AutoMirrored.Filled.VolumeDown
                else -> Icons.AutoMirrored.Filled.VolumeUp
            }
            // The tint is grey only at exactly zero, so it matches the VolumeOff case.
            val iconColor = if (volume > 0f) MaterialTheme.colorScheme.onSecondary else Color.Gray

            Icon(
                imageVector = volumeIcon,
                contentDescription = "Volume slider",
                modifier = Modifier.size(20.dp),
                tint = iconColor
            )

            Spacer(modifier = Modifier.width(4.dp))

            // The Slider and its custom track share one colour set, because the track lambda draws
            // with whatever colours it is given.
            val sliderColors = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = MaterialTheme.colorScheme.primary,
                inactiveTrackColor = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.6f),
            )
            // The empty thumb slot draws no thumb, so only the track shows. The slider's width is
            // 30% of the width left in the row.
            Slider(
                value = volume,
                onValueChange = onVolumeChange,
                modifier = Modifier.fillMaxWidth(0.3f),
                colors = sliderColors,
                thumb = {},
                track = { sliderState ->
                    SliderDefaults.Track(sliderState = sliderState, colors = sliderColors)
                },
            )
        }
    }
}
