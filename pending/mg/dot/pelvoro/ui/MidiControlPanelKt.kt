package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.Triple
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.solfa.TimeUnitObject

private fun loopValue(loopState: State<Triple<Long, Long, Boolean>>) = loopState.value

private fun activeBpmValue(activeBpm: State<Float>) = activeBpm.value

private var MutableState<Float>.tempoValue: Float
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Float>.currentBpmValue: Float
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isPianoSelectedValue: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.showSATBToolsValue: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.expandedCtlValue: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun State<Int>.activeIndexValue() = value

private fun State<List<Long>>.tuoTimestampsValue() = value

private fun State<List<TimeUnitObject>>.tuoListValue() = value

// Scroll offset that keeps the playing position in view; null while paused or when nothing can scroll.
private fun ScrollState.autoScrollTarget(
    isPause: Boolean,
    platform: String,
    duration: Float,
    currentPos: Float,
    tuoList: State<List<TimeUnitObject>>,
    activeIndex: State<Int>
): Int? {
    val maxScroll = maxValue
    val viewport = viewportSize
    if (isPause || maxScroll <= 0 || viewport <= 0) return null
    // On Android, viewports under 650 px get the landscape guard and focus values.
    val isAndroidLandscapeNow = platform.startsWith("Android") && viewport < 650
    // With zero or one item the divisor stays 1, so there is no division by zero and the last
    // index maps to progress 1.
    val totalTuos = (tuoList.tuoListValue().size - 1).coerceAtLeast(1)
    // Item index is used first; a negative index falls back to the time ratio, and zero duration
    // gives 0.
    val progress = if (activeIndex.activeIndexValue() >= 0 && totalTuos > 0) {
        (activeIndex.activeIndexValue().toFloat() / totalTuos.toFloat()).coerceIn(0f, 1f)
    } else if (duration > 0f) {
        (currentPos / duration).coerceIn(0f, 1f)
    } else {
        0f
    }
    val bottomGuardPx = if (isAndroidLandscapeNow) {
        (viewport * 0.35f).coerceAtLeast(120f)
    } else {
        (viewport * 0.25f).coerceAtLeast(140f)
    }
    val focusOffsetPx = if (isAndroidLandscapeNow) viewport * 0.22f else viewport * 0.42f
    // The bottom guard keeps auto-scroll from reaching the very end of the content.
    val effectiveMaxScroll = (maxScroll - bottomGuardPx).coerceAtLeast(0f)
    // Progress spans the scroll range plus a fifth of the viewport, minus the focus offset.
    // Example: viewport 1000, maxScroll 3000, progress 0.5 gives 1600 - 420 = 1180, inside the
    // 0..2750 limit.
    val rawTarget = (progress * (maxScroll + viewport * 0.2f)) - focusOffsetPx
    return rawTarget.coerceIn(0f, effectiveMaxScroll).toInt()
}

private fun State<Int?>.targetAutoScrollYValue() = value

private fun updateTempoToBpm(
    mediaPlayer: FMediaPlayer?,
    tempo: MutableState<Float>,
    newBpm: Int
) {
    // The player receives the stored whole-number BPM, so the state and the player agree.
    tempo.tempoValue = newBpm.toFloat()
    mediaPlayer?.setTempo(tempo.tempoValue)
}

private fun updateTempoByBpmStep(
    mediaPlayer: FMediaPlayer?,
    tempo: MutableState<Float>,
    step: Int
) {
    updateTempoToBpm(
        mediaPlayer = mediaPlayer,
        tempo = tempo,
        newBpm = mediaPlayer!!.currentBPM.toInt() + step
    )
}

@Composable
private fun AnimatedVisibilityScope.SeekBarRow(
    currentPos: Float,
    duration: Float,
    onSeek: (Float) -> Unit,
    momo:Int,
) {
    val primary = MaterialTheme.colorScheme.primary
    val inactiveTrack = Color.White.copy(alpha = 0.2f)
    // With no known duration the slider gets a 0..1 range, since a 0..0 range cannot be used.
    val range = 0f..(if (duration > 0) duration else 1f)
    val labelColor = MaterialTheme.colorScheme.onSecondary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Milliseconds are truncated to whole seconds, so 61500 shows as "61s".
        Text(
            "${(currentPos/1000).toInt()}s",
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            color = labelColor
        )

        Slider(
            value = currentPos,
            onValueChange = onSeek,
            modifier = Modifier.weight(1f),
            valueRange = range,
            colors = SliderDefaults.colors(
                thumbColor = MaterialTheme.colorScheme.secondary,
                activeTrackColor = primary,
                inactiveTrackColor = inactiveTrack,
                disabledThumbColor = Color.Gray,
                disabledActiveTrackColor = Color.Gray.copy(alpha = 0.5f)
            ),
            thumb = {
                SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() })
            },
            track = { sliderState ->
                SliderDefaults.Track(sliderState = sliderState)
            }
        )

        Text(
            "${(momo/1000).toInt()}s",
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            color = labelColor
        )
    }
}

/**
 * Integer division truncates toward zero: 7 gives 3, and -7 gives -3.
 */
private val Int.half:Int get() = this / 2

private val Int.halfAlt: Int get() = this / 2
