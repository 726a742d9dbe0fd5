package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.knob
import pelvoro.composeapp.generated.resources.mixer_bg
import mg.dot.pelvoro.midi.FMediaPlayer
import org.jetbrains.compose.resources.painterResource

// Mixer row: four vertical volume sliders, one per voice, drawn over the mixer background.
@Composable
fun AnimatedVisibilityScope.MixerRow(
    sliderVolumes: SnapshotStateList<MutableState<Float>>,
    mediaPlayer: FMediaPlayer
) {
    // FillBounds stretches the background to the row's 100dp height and its width, which is capped
    // at 250dp.
    Row(
        modifier = Modifier
            .height(100.dp)
            .widthIn(max = 250.dp)
            .paint(
                painterResource(Res.drawable.mixer_bg),
                contentScale = ContentScale.FillBounds
            )
            .padding(start = 0.dp, end = 0.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Indexes 0 to 3 pick both the state entry and the voice passed to the player, so
        // sliderVolumes must hold at least four entries. Each cell takes an equal weight, e.g.
        // 250dp / 4 = 62.5dp at the maximum row width.
        repeat(4) { index ->
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Values run from 0 to 126 and reach updateVoiceVolume unscaled. Writing the state
                // and the player in the same callback keeps the shown position and the played
                // volume the same.
                Slider(
                    value = sliderVolumes[index].value,
                    onValueChange = {
                        sliderVolumes[index].value = it
                        mediaPlayer.updateVoiceVolume(index, it)
                    },
                    modifier = Modifier
                        .fillMaxHeight()
                        .graphicsLayer {
                            // A counter-clockwise quarter turn makes the horizontal slider
                            // vertical, with the low end at the bottom and the high end at the
                            // top.
                            rotationZ = -90f
                            // Turning around the centre keeps the rotated slider centred in its
                            // cell.
                            transformOrigin = TransformOrigin.Center
                        }.fillMaxWidth(),
                    valueRange = 0f..126f,
                    thumb = {
                        Box(
                            modifier = Modifier
                                .width(42.dp) // Epaisseur du slider une fois tourné
                                .fillMaxHeight()
                                .rotate(45f)
                                .background(
                                    Color(red = 20,        //Rouge
                                        green = 9,      // Vert
                                        blue = 83,     // Bleu
                                        alpha = 192)
                                ),
                                contentAlignment = Alignment.Center
                        ) {
                            // Rotating by -45° cancels the parent Box's 45° turn, so only the
                            // tinted square behind the knob appears as a diamond.
                            Image(
                                painter = painterResource(Res.drawable.knob),
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight()
                                    .rotate(-45f)
                            )
                        }
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = Color.Transparent,
                        activeTrackColor = Color.Transparent,
                        inactiveTrackColor = Color.Transparent
                    )
                )
            }
        }
    }
}
