/*
 * Builds the MIDI playback control card: a seek bar, a four-voice volume mixer, a tempo picker, an
 * A-B loop button, play/pause, an instrument switch and, on JVM desktop, a master volume slider.
 * MidiControlPanel gathers state from SharedScreenModel flows (BPM, active index, unit list, A-B
 * mode) and polls the player's loop state every 200 ms, then hands pieces of it to the private
 * composables below. Tempo edits go through updateTempoByBpmStep and updateTempoToBpm, which write
 * one shared MutableState and call setTempo, so the picker and the player move together. The panel
 * also steers the external solfa ScrollState: autoScrollTarget turns playback progress into a
 * pixel offset, and an effect animates the scroll there whenever it drifts more than 6 px.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlin.math.abs

import kotlinx.coroutines.delay

import mg.dot.pelvoro.getPlatform
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.midi.FMediaPlayer

import unnamed.SharedScreenModel

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import mg.dot.pelvoro.solfa.TimeUnitObject
import org.jetbrains.compose.resources.painterResource
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.ic_mixer_satb
import pelvoro.composeapp.generated.resources.ic_organ
import pelvoro.composeapp.generated.resources.mixer_fader
import pelvoro.composeapp.generated.resources.mixer_bg

/**
 * Playback state and callbacks come from the caller; the seek bar labels treat currentPos and
 * duration as milliseconds. The modifier argument is applied to the inner card Column, not to the
 * outer full-width Column, so the caller styles the card itself.
 */
@Composable
fun MidiControlPanel(
    isPause: Boolean,
    currentPos: Float,
    volume: Float,
    duration: Float,
    solfaScrollState: ScrollState, // On passe l'état du scroll d'ici
    onPlayPauseClick: () -> Unit,
    onSeek: (Float) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onVoiceVolumeChange: (Int, Float) -> Unit,
    mediaPlayer: FMediaPlayer,
    sharedScreenModel: SharedScreenModel,
    modifier: Modifier = Modifier
) {

    // Both values are truncated to Int before subtracting, e.g. duration 185400.7 and position
    // 60000.9 give 125400; the result goes negative if the position passes the duration.
    val remainingMs = duration.toInt() - currentPos.toInt()

    // Keyed on mediaPlayer, so passing a different player cancels the polling coroutine and starts
    // a new one. The initial Triple(-1, -1, false) stands for "no loop points yet", which is also
    // what isAtStart tests for below.
    val loopState by produceState<Triple<Long, Long, Boolean>>(
        initialValue = Triple(-1L, -1L, false),
        key1 = mediaPlayer)
    {
        // Runs until produceState's coroutine is cancelled when the panel leaves composition or
        // the key changes; delay is the suspension point where that cancellation lands.
        while(true) {
            value = mediaPlayer.getLoopState()
            delay(200)
        }
    }

    // Remembered without keys, so this is a snapshot of the player's voice volumes at first
    // composition; later changes made inside the player are not reflected. Each entry is its own
    // MutableState, so dragging one fader only touches that voice's state. MixerRow indexes this
    // list 0..3.
    val sliderVolumes = remember {
        mediaPlayer.voiceVolumes
            .map { mutableStateOf(it) }
            .toMutableStateList()
    }

    // Voice order used throughout is index 0 to 3: soprano, alto, tenor, bass, matching the
    // mixer's four sliders.
    val labels = listOf("S", "A", "T", "B")
    val labvoices = listOf("Soprano", "Alto", "Ténor", "Basse")

    // Until the flow emits, 120 is reported as the active BPM.
    val activeBpm by sharedScreenModel.bpmFlow.collectAsState(initial = 120f)
    // Copie locale du tempo, alignée sur le BPM actif dès qu'il est valide
    val tempo = remember { mutableStateOf(120f) }
    // Reruns for each distinct activeBpm; zero or negative values are ignored, so tempo keeps its
    // last valid value (e.g. 0 leaves 120). A new valid emission overwrites any value set through
    // the step buttons.
    LaunchedEffect(activeBpm) {
        if (activeBpm > 0f) {
            tempo.value = activeBpm
        }
    }
    // Read once from the player at first composition and not refreshed afterwards.
    var currentBpm by remember { mutableStateOf(mediaPlayer.currentBPM)} // Variable d'état par défaut

    // Starts true, so the panel assumes the preference-selected instrument is playing when it
    // first appears; toggleInstrument flips it.
    val isPianoSelected = remember { mutableStateOf(true) }  // false = Cra, true = Pia
    var showSATBTools by remember { mutableStateOf(false) }
    // When true, the seek bar, tempo row and its spacer are hidden, leaving only the secondary
    // control row.
    var expandedCtl by remember { mutableStateOf(false) }

    // Layout choices below test this name with startsWith("Android") and startsWith("Java").
    val platform = getPlatform().name
    val coroutineScope = rememberCoroutineScope()
    // Read during composition; the instrument preference is fetched from it on every recomposition
    // of the control row.
    val prefs = provideSettings() // Le lecteur de mémoire intelligente

    // 1. On écoute les 3 FLOWS EXACTS de ta SharedScreenModel
    val activeIndex by sharedScreenModel.activeIndex.collectAsState()
    // Listed only as a key of the scroll target below, so a change of timestamps triggers a
    // recomputation.
    val tuoTimestamps by sharedScreenModel.tuoTimestamps.collectAsState()
    val tuoList by sharedScreenModel.tuoList.collectAsState()


    // The remember keys rebuild the derivedStateOf whenever a plain parameter or collected value
    // changes; derivedStateOf additionally tracks snapshot reads inside autoScrollTarget, such as
    // maxValue and viewportSize. The result is null while paused, which stops auto-scrolling.
    val targetAutoScrollY by remember(
        isPause,
        currentPos,
        duration,
        activeIndex,
        tuoTimestamps,
        tuoList,
        solfaScrollState.viewportSize,
        solfaScrollState.maxValue,
        platform) // La modification de ces variables déclenche le recalcul du delta
    {
        derivedStateOf {
            solfaScrollState.autoScrollTarget(
                isPause = isPause,
                platform = platform,
                duration = duration,
                currentPos = currentPos,
                tuoList = tuoList,
                activeIndex = activeIndex
            )
        }
    }
    // Keyed on the target, so each new target cancels an animation still in flight and starts
    // toward the new one. A null target does nothing, leaving the scroll where the user put it.
    LaunchedEffect(targetAutoScrollY) {
        targetAutoScrollY?.let { targetY: Int ->
            val currentY = solfaScrollState.value
            // Small drifts are ignored: current 400 and target 404 give delta 4, under the 6 px
            // threshold, so no 180 ms animation is restarted for them.
            val delta = abs(currentY - targetY)

            // Seuil de déclenchement : On vérifie l'écart en pixels des lyrics
            if (delta > 6) {
                // Utilisation de solfaScrollState.animateScrollTo
                solfaScrollState.animateScrollTo(
                    value = targetY,
                    animationSpec = tween(
                        durationMillis = 180,
                        easing = LinearEasing
                    )
                )
            }
        }
    }

    // Only the inner card receives the caller's modifier; this outer Column and Row just centre
    // the card and align it to the bottom.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom
        ) {

            // The 24 dp padding is applied before background and border, so it acts as a margin
            // outside the rounded card. The card spans full width on Android and 60% elsewhere.
            Column(
                modifier = modifier
                    .padding(24.dp)
                    .fillMaxWidth(
                        fraction = if (platform.startsWith("Android")) 1f else 0.6f // 100% sur Android, 60% ailleurs
                    )
                    .background(
                        color = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.12f),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f),
                        shape = RoundedCornerShape(24.dp)
                    )
                    .shadow(
                        elevation = 40.dp,
                        shape = RoundedCornerShape(24.dp),
                        clip = false,
                        ambientColor = Color.Black.copy(alpha = 0.1f),
                        spotColor = Color.Black.copy(alpha = 0.3f)
                    ),

                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // 1. BARRE DE POSITION (masquée quand les contrôles sont réduits)
                AnimatedVisibility(
                    visible = !expandedCtl,
                ){
                    // Shown only while expandedCtl is false; remainingMs is computed above so the
                    // row itself stays stateless.
                    SeekBarRow(currentPos, duration, onSeek, remainingMs)
                }

                // 2. PANNEAU DES VOLUMES SATB
                AnimatedVisibility(
                    visible = showSATBTools,
                    enter = fadeIn() + scaleIn() + slideInVertically { height -> height.half },
                    exit = fadeOut() + scaleOut() + slideOutVertically { height -> height.halfAlt },
                ) {
                    // The mixer gets the remembered slider states, so fader positions survive
                    // hiding and showing the panel.
                    MixerRow(sliderVolumes, mediaPlayer)
                }

                // 3. LA BARRE DE CONTROLE DISCRÈTE
                AnimatedVisibility(
                    visible = !expandedCtl,
                    enter = fadeIn() + scaleIn() + slideInVertically { height -> height.half },
                    exit = fadeOut() + scaleOut() + slideOutVertically { height -> height.halfAlt },
                ) {
                    // The same tempo state is shared with the BPM effect above, so flow updates
                    // and button presses land in one place.
                    midiControlPanelRowContent(mediaPlayer, tempo)
                }

                // Keeps the gap under the tempo row only while that row is visible.
                if (!expandedCtl) {
                    Spacer(Modifier.height(10.dp))
                }

                // Barre de controle secondaire
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    //---------------------------------- Logique (A B) ----------------------------------
                        Column {
                            // Collected inside this Column, so a mode change recomposes only the
                            // A-B button area.
                            val currentMode by sharedScreenModel.abModeState.collectAsState()

                            // The when is exhaustive over the enum, so adding a new ABModeState
                            // constant is a compile error until it gets a label here. IDLE and
                            // LOOP_ACTIVE share the plain "A B" text; the colours tell them apart.
                            val abText = when (currentMode) {
                                SharedScreenModel.ABModeState.WAITING_FOR_A -> "A ?"
                                SharedScreenModel.ABModeState.WAITING_FOR_B -> "B ?"
                                SharedScreenModel.ABModeState.IDLE,
                                SharedScreenModel.ABModeState.LOOP_ACTIVE -> "A B"
                            }

                            // True while the polled loop start is the -1 placeholder, including
                            // before the first poll completes.
                            val isAtStart = loopState.first == -1L
                            // These two flags decide the red container here and the white text and
                            // icon in abButtonContent, so the two colour rules must stay in step.
                            val isWaitingForB = currentMode == SharedScreenModel.ABModeState.WAITING_FOR_B
                            val isLooping = currentMode == SharedScreenModel.ABModeState.LOOP_ACTIVE

                            // --- MODERN ANDROID BUTTON USING OUTLINEDBUTTON ---
                            OutlinedButton(
                                onClick = {
                                    sharedScreenModel.toggleABSelectionMode()
                                },
                                modifier = Modifier
                                    .height(34.dp), // Unified compact size
                                shape = RoundedCornerShape(5.dp),               // Modern rounded design
                                // Background Container Color
                                colors = ButtonDefaults.buttonColors(
                                    containerColor =
                                        if(isWaitingForB || isLooping)
                                            MaterialTheme.colorScheme.error // Vibrant Modern Red
                                        else
                                            MaterialTheme.colorScheme.onError
                                ),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)
                            ) {
                               // Text and icon colours are chosen inside abButtonContent from the
                               // same flags that picked the container colour above.
                               abButtonContent(abText, isWaitingForB, isLooping)
                            }
                        }

                    // Each layout branch below places five weight(1f) spacers in this row, so the
                    // leftover width is split evenly among them whichever platform branch runs.
                    Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                    // Toggles the SATB mixer; the primary circular background marks it as active
                    // while the mixer is open.
                    Column {
                        // --- BOUTON PRINCIPAL ---
                        IconButton(
                            onClick = {
                                showSATBTools = !showSATBTools
                            },
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(
                                    if (showSATBTools) MaterialTheme.colorScheme.primary
                                    else Color.Transparent
                                )
                        ) {
                            // The icon switches to the background colour when active so it
                            // contrasts with the primary circle behind it.
                            satbToggleIcon(showSATBTools)
                        }
                    }

                    Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                    //---------------------------------- Logique (Piano/Cravate) ----------------------------------

                    val selectedInstru =
                                prefs.getInt(
                                    "voice_instrument",
                                    1
                                )

                    // Both branches hold the same two controls in swapped order: on Android
                    // play/pause comes before the instrument switch, elsewhere after it.
                    // selectedInstru comes from the "voice_instrument" preference, default 1.
                    if(platform.startsWith("Android")){
                        playPauseButton(onPlayPauseClick, isPause)


                        // --------- le menu des instruments ---------
                        Spacer(Modifier.weight(1f))
                        // Receives the preference value so switching back to piano restores that
                        // program rather than a fixed one.
                        InstrumentIconButton(mediaPlayer, selectedInstru, isPianoSelected)

                    } else
                    {
                        // --------- le menu des instruments ---------
                        InstrumentIconButton(mediaPlayer, selectedInstru, isPianoSelected)

                        Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                        playPauseButton(onPlayPauseClick, isPause)
                    }

                    Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                    // The master volume slider appears only when the platform name starts with
                    // "Java"; the spacers around it still take their share of width either way.
                    if(platform.startsWith("Java")){
                        // Volume général
                        ModernVolumeSlider(volume, onVolumeChange)
                    }

                    Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                    Row(
                        modifier = Modifier.wrapContentWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top // Aligne verticalement les boutons en haut du conteneur

                    ) {
                        // Toggles between the full panel and the collapsed secondary row; the 48
                        // dp size keeps the touch target at that minimum.
                        IconButton(onClick = { expandedCtl = !expandedCtl },
                            modifier = Modifier.size(48.dp) // 48 dp minimum est la norme universelle M3
                        ) {
                            // The icon reflects expandedCtl, switching between horizontal and
                            // vertical dots.
                            MoreOptionsIcon(expandedCtl)
                        }
                    }
                }
            }
        }
    }
}

// Mixer row: four vertical volume sliders, one per voice, drawn over the mixer background.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnimatedVisibilityScope.MixerRow(
    sliderVolumes: SnapshotStateList<MutableState<Float>>,
    mediaPlayer: FMediaPlayer
) {
    // The height of 100 dp becomes the fader length after rotation; the background image is
    // stretched to fill the row whatever its width, capped at 250 dp.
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
        // Indexes sliderVolumes 0..3, so the list must hold at least four entries or this throws
        // IndexOutOfBoundsException.
        repeat(4) { index ->
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                // Values run 0..126. onValueChange writes the local state first so the thumb
                // follows the drag at once, then sends the same value to the player for that voice
                // index. All track colours are transparent, so only the thumb image shows over the
                // mixer background.
                Slider(
                    value = sliderVolumes[index].value,
                    onValueChange = {
                        sliderVolumes[index].value = it
                        mediaPlayer.updateVoiceVolume(index, it)
                    },
                    modifier = Modifier
                        .fillMaxHeight()
                        .graphicsLayer {
                            // Rotating by -90 degrees around the centre turns the horizontal
                            // slider upright, with the start of the range at the bottom, so 0 sits
                            // low and 126 high.
                            rotationZ = -90f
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
                            // The -45 rotation cancels the enclosing Box's 45, so only the
                            // coloured backdrop is tilted while the fader image stays aligned with
                            // the track.
                            Image(
                                painter = painterResource(Res.drawable.mixer_fader),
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
    // Only the middle label matches currentBpm; it is bold, white and not clickable. With tempo
    // 120 the labels read 119, 120, 121, and tapping 121 sets the state to 121 and calls
    // setTempo(121f).
    val isCenter = displayedBpm == currentBpm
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

/**
 * Clicking flips isPianoSelected and sends the matching program to the player; the icon then
 * redraws from the new state.
 */
@Composable
private fun InstrumentIconButton(mediaPlayer: FMediaPlayer, selectedInstru: Int, isPianoSelected:MutableState<Boolean>) {
    IconButton(
        onClick  = { toggleInstrument(mediaPlayer, selectedInstru, isPianoSelected) }
    ) {
        instrumentIcon(isPianoSelected)
    }
}

/**
 * Horizontal dots mean the panel is collapsed, vertical dots mean it is fully shown.
 */
@Composable
private fun MoreOptionsIcon(expandedCtl: Boolean) {
    Icon(
        imageVector = if(expandedCtl) Icons.Default.MoreHoriz else Icons.Default.MoreVert,
        contentDescription = "More",
        tint = MaterialTheme.colorScheme.onSecondary
    )
}

/**
 * Reads and writes go straight through to value, so setting it notifies every composable reading
 * this state.
 */
private var MutableState<Float>.tempoValue: Float
    get() = value
    set(value) {
        this.value = value
    }

// Scroll offset that keeps the playing position in view; null while paused or when nothing can scroll.
private fun ScrollState.autoScrollTarget(
    isPause: Boolean,
    platform: String,
    duration: Float,
    currentPos: Float,
    tuoList: List<TimeUnitObject>,
    activeIndex: Int
): Int? {
    // Both are snapshot state of the ScrollState, so reading them here inside derivedStateOf makes
    // the target follow layout changes.
    val maxScroll = maxValue
    val viewport = viewportSize
    if (isPause || maxScroll <= 0 || viewport <= 0) return null
    // On Android a viewport shorter than 650 px is treated as landscape and gets a smaller focus
    // offset and a larger bottom guard.
    val isAndroidLandscapeNow = platform.startsWith("Android") && viewport < 650
    // Floored at 1 so an empty or single-item list never divides by zero; with 101 items it is
    // 100.
    val totalTuos = (tuoList.size - 1).coerceAtLeast(1)
    // Index-based progress is used when an active index exists, time-based otherwise, and 0 when
    // neither is usable. Worked example: viewport 800, maxScroll 3000, 101 items, index 50 give
    // progress 0.5, guard 200, focus 336, effective max 2800, raw 0.5 × 3160 − 336 = 1244,
    // returned as 1244.
    val progress = if (activeIndex >= 0 && totalTuos > 0) {
        (activeIndex.toFloat() / totalTuos.toFloat()).coerceIn(0f, 1f)
    } else if (duration > 0f) {
        (currentPos / duration).coerceIn(0f, 1f)
    } else {
        0f
    }
    // At least 120 or 140 px is always kept as a guard, even for short viewports.
    val bottomGuardPx = if (isAndroidLandscapeNow) {
        (viewport * 0.35f).coerceAtLeast(120f)
    } else {
        (viewport * 0.25f).coerceAtLeast(140f)
    }
    // Subtracted from the target so the playing point sits this far below the top of the viewport
    // rather than at its edge.
    val focusOffsetPx = if (isAndroidLandscapeNow) viewport * 0.22f else viewport * 0.42f
    val effectiveMaxScroll = (maxScroll - bottomGuardPx).coerceAtLeast(0f)
    // Scaling by maxScroll plus 20% of the viewport lets late progress reach the clamp instead of
    // stopping short of it.
    val rawTarget = (progress * (maxScroll + viewport * 0.2f)) - focusOffsetPx
    // Clamping to the guarded maximum means auto-scroll never enters the last bottomGuardPx of
    // content; toInt truncates the fraction.
    return rawTarget.coerceIn(0f, effectiveMaxScroll).toInt()
}

/**
 * The state is written first and the player is then given the value read back from it, so both
 * hold the same number. No range check happens here; bounds come only from which step buttons are
 * shown. A null player only changes the display.
 */
private fun updateTempoToBpm(
    mediaPlayer: FMediaPlayer?,
    tempo: MutableState<Float>,
    newBpm: Int
) {
    tempo.tempoValue = newBpm.toFloat()
    mediaPlayer?.setTempo(tempo.tempoValue)
}

/**
 * The step is applied to the player's currentBPM, not to the displayed tempo, so if they differ
 * (display 125, player 120) a +10 step yields 130. The !! requires a non-null player and throws
 * NullPointerException otherwise.
 */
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnimatedVisibilityScope.SeekBarRow(
    currentPos: Float,
    duration: Float,
    onSeek: (Float) -> Unit,
    remainingMs:Int,
) {
    val primary = MaterialTheme.colorScheme.primary
    val inactiveTrack = Color.White.copy(alpha = 0.2f)
    // A zero or negative duration falls back to 0..1 so the slider always gets a non-empty range.
    val range = 0f..(if (duration > 0) duration else 1f)
    val labelColor = MaterialTheme.colorScheme.onSecondary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Milliseconds are divided by 1000 and truncated, so 59999 ms shows as 59s.
        Text(
            "${(currentPos/1000).toInt()}s",
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            color = labelColor
        )

        val sliderColors = SliderDefaults.colors(
            thumbColor = MaterialTheme.colorScheme.secondary,
            activeTrackColor = primary,
            inactiveTrackColor = inactiveTrack,
            disabledThumbColor = Color.Gray,
            disabledActiveTrackColor = Color.Gray.copy(alpha = 0.5f)
        )
        // onSeek receives the raw slider value in the same units as duration and is called
        // continuously while dragging, not only on release.
        Slider(
            value = currentPos,
            onValueChange = onSeek,
            modifier = Modifier.weight(1f),
            valueRange = range,
            colors = sliderColors,
            thumb = {
                SliderDefaults.Thumb(interactionSource = remember { MutableInteractionSource() })
            },
            track = { sliderState ->
                SliderDefaults.Track(sliderState = sliderState, colors = sliderColors)
            }
        )

        // Integer division already truncates toward zero, so a negative remainder of -999 ms shows
        // as 0s.
        Text(
            "${(remainingMs/1000).toInt()}s",
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            color = labelColor
        )
    }
}

/**
 * Integer division rounds down, e.g. 101 gives 50; used as the slide offset so panels enter from
 * half their height below.
 */
private val Int.half:Int get() = this / 2

/**
 * Same halving as half, used for exit slides so panels leave toward half their height below.
 */
private val Int.halfAlt: Int get() = this / 2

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
                Row(
                    modifier = Modifier
                        .height(45.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFF2C3135))
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically)
                {
                    // The minus button shows only at 40 bpm or above, so with matching player and
                    // display a step from 40 lands on 30 and the button then disappears.
                    if (tempo.value >= 40.0) {
                        // The lambda is remembered per player; it captures the tempo state object,
                        // which stays the same because the parent remembers it.
                        IconButton(
                            onClick = remember(mediaPlayer) { { updateTempoByBpmStep(mediaPlayer, tempo, -10) } },
                            modifier = Modifier.background(Color(0xFF2C3130))
                        ) {
                            Icon(Icons.Default.Remove, contentDescription = "RemoveBpm", tint = Color.White)
                        }
                    }
                    // Truncates the float tempo, so 120.7 is shown and compared as 120.
                    val currentBpmInt = tempo.value.toInt()
                    Row(
                        modifier = Modifier.padding(horizontal = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each of the three slots has its own AnimatedContent, so when the tempo
                        // changes every label slides in the direction chosen by bpmTransition.
                        listOf(currentBpmInt - 1, currentBpmInt, currentBpmInt + 1).forEach { bpmValue ->
                            AnimatedContent(
                                targetState = bpmValue,
                                transitionSpec = { bpmTransition() },
                                modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)
                            ) { targetBpm ->
                                BpmLabel(displayedBpm = targetBpm, currentBpm = currentBpmInt, tempo = tempo, mediaPlayer = mediaPlayer)
                            }
                        }
                    }
                    // The plus button shows only up to 320 bpm, so a step from 320 reaches 330 and
                    // the button then hides.
                    if (tempo.value <= 320f) {
                        IconButton(
                            onClick = remember(mediaPlayer) { { updateTempoByBpmStep(mediaPlayer, tempo, 10) } },
                            modifier = Modifier.background(Color(0xFF2C3130))
                        ) {
                            Icon(Icons.Default.Add, contentDescription = "AddBpm", tint = Color.White)
                        }
                    }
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

// Label and loop icon of the A-B button; white on the red of an active selection or loop.
@Composable
private fun abButtonContent(abText: String, isWaitingForB: Boolean, isLooping: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Black text only in the idle and waiting-for-A states, where the container uses onError;
        // white on the red container otherwise.
        Text(
            text = abText,
            color = if (!isWaitingForB && !isLooping) Color.Black else Color.White,
            fontSize = MaterialTheme.typography.titleLarge.fontSize
        )
        // The loop icon turns white only while a loop is active, so in the waiting-for-B state it
        // stays black on red while the text is white.
        Icon(
            imageVector = Icons.Default.Loop,
            contentDescription = "AB Looping",
            modifier = Modifier.size(16.dp),
            tint = if (isLooping) Color.White else Color.Black
        )
    }
}

// SATB mixer icon, drawn in the background colour while the mixer is shown.
@Composable
private fun satbToggleIcon(showSATBTools: Boolean) {
    Icon(
        painter = painterResource(Res.drawable.ic_mixer_satb),
        contentDescription = "SATB",
        modifier = Modifier.size(35.dp),
        tint = if (showSATBTools) {
            // The background colour contrasts with the primary circle drawn behind the icon when
            // the mixer is open.
            MaterialTheme.colorScheme.background
        } else {
            MaterialTheme.colorScheme.onSecondary
        }
    )
}

/**
 * Self-contained SATB toggle: it owns the click handling on a passed MutableState and reads the
 * same state for its tint.
 */
@Composable
private fun satbButton(
    modifier: Modifier,
    showSATBTools: MutableState<Boolean>
) {
    // Flips the shared state directly, so every composable reading it recomposes.
    IconButton(
        onClick = { showSATBTools.value = !showSATBTools.value },
        modifier = modifier.size(44.dp)
    ) {
        Icon(
            painter = painterResource(Res.drawable.ic_mixer_satb),
            contentDescription = "SATB",
            modifier = Modifier.size(35.dp),
            tint = if (satbToolsVisible(showSATBTools)) {
                MaterialTheme.colorScheme.background
            } else {
                MaterialTheme.colorScheme.onSecondary
            }
        )
    }
}

/**
 * Shows the play icon while paused and the pause icon while playing; the click is forwarded
 * unchanged to the caller.
 */
@Composable
private fun playPauseButton(
    onPlayPauseClick: () -> Unit,
    isPause: Boolean
) {
    IconButton(
        onClick = onPlayPauseClick,
        modifier = Modifier
            .size(48.dp)
            .background(
                color = MaterialTheme.colorScheme.primary,
                shape = androidx.compose.foundation.shape.CircleShape
            )
    ) {
        // The icon reflects isPause as passed in, so it changes only after the caller updates that
        // flag.
        Icon(
            imageVector = if (isPause) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            contentDescription = "Play/Pause",
            tint = Color.White
        )
    }
}

/**
 * The flag is flipped before choosing the code, so the program follows the new state: switching to
 * piano sends the preference value (default 1), switching to organ sends 16. With a null player
 * only the icon changes.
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
    mediaPlayer?.changeInstru(instrumentCode)

}

/**
 * Reading isPianoSelected.value here subscribes this icon to the flag, so it redraws when
 * toggleInstrument flips it.
 */
@Composable
private fun instrumentIcon(isPianoSelected: MutableState<Boolean>) {
    if (isPianoSelected.value) {
        Icon(
            tint = MaterialTheme.colorScheme.onSecondary,
            imageVector = Icons.Default.Piano,
            contentDescription = "Piano"
        ) // Pour PIANO
    } else {
        // The organ uses a drawable sized to 25 dp, while the piano uses a Material vector at its
        // default icon size.
        Icon(
            painter = painterResource(Res.drawable.ic_organ),
            contentDescription = "Orgue",
            modifier = Modifier.size(25.dp),
            tint = MaterialTheme.colorScheme.onSecondary
        )
    }
}

/**
 * Determines if SATB tools should be visible based on the showSATBTools value
 */
private fun satbToolsVisible(showSATBTools: MutableState<Boolean>): Boolean {
    // Called from a composable, so reading value there subscribes the caller to later toggles.
    return showSATBTools.value
}
