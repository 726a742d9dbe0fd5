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
import androidx.compose.foundation.gestures.forEachGesture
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import kotlin.math.abs
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import mg.dot.pelvoro.getPlatform
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.midi.FMediaPlayer

import unnamed.SharedScreenModel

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

    // Both values are truncated before subtracting: 10.9 and 3.2 give 10 - 3 = 7. The result is
    // negative when currentPos passes duration.
    val momo = duration.toInt() - currentPos.toInt()

    // Polls the loop state every 200 ms and restarts when mediaPlayer changes. The initial first
    // value of -1 is what isAtStart reads as no A point set.
    val loopState by produceState<Triple<Long, Long, Boolean>>(
        initialValue = Triple(-1L, -1L, false),
        key1 = mediaPlayer)
    {
        while(true) {
            value = mediaPlayer.getLoopState()
            delay(200)
        }
    }

    // Copied once, on first composition, into one state per voice so each slider can move on its
    // own.
    val sliderVolumes = remember {
        mediaPlayer.voiceVolumes
            .map { mutableStateOf(it) }
            .toMutableStateList()
    }

    val labels = listOf("S", "A", "T", "B")
    val labvoices = listOf("Soprano", "Alto", "Ténor", "Basse")

    val activeBpm by sharedScreenModel.bpmFlow.collectAsState(initial = 120f)
    // Copie locale du tempo, alignée sur le BPM actif dès qu'il est valide
    var tempo by remember { mutableStateOf(120f) }
    // A BPM of zero or below leaves the previous tempo in place, so tempo starts at 120 and only
    // takes valid values.
    LaunchedEffect(activeBpm) {
        if (activeBpm > 0f) {
            tempo = activeBpm
        }
    }
    var currentBpm by remember { mutableStateOf(mediaPlayer.getCurrentBPM())} // Variable d'état par défaut

    var isPianoSelected by remember { mutableStateOf(true) }  // false = Cra, true = Pia
    var showSATBTools by remember { mutableStateOf(false) }
    var expandedCtl by remember { mutableStateOf(false) }

    val platform = getPlatform().name
    val coroutineScope = rememberCoroutineScope()
    val prefs = provideSettings() // Le lecteur de mémoire intelligente

    // 1. On écoute les 3 FLOWS EXACTS de ta SharedScreenModel
    val activeIndex by sharedScreenModel.activeIndex.collectAsState()
    val tuoTimestamps by sharedScreenModel.tuoTimestamps.collectAsState()
    val tuoList by sharedScreenModel.tuoList.collectAsState()


    // The keys rebuild the derived state whenever one of these inputs changes. A null result means
    // no auto-scroll target.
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
            computeTargetScrollY(
                solfaScrollState = solfaScrollState,
                isPause = isPause,
                platform = platform,
                duration = duration,
                currentPos = currentPos,
                tuoList = tuoList,
                activeIndex = activeIndex
            )
        }
    }
    // A new target restarts this effect, which cancels any scroll animation still running.
    LaunchedEffect(targetAutoScrollY) {
        targetAutoScrollY?.let { targetY: Int ->
            val currentY = solfaScrollState.value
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

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Bottom
        ) {

            // The caller's modifier is applied to this inner column, with padding, width,
            // background, border and shadow added after it.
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
                    seekContent(currentPos, duration, onSeek, momo)
                }

                // 2. PANNEAU DES VOLUMES SATB
                AnimatedVisibility(
                    visible = showSATBTools,
                    enter = fadeIn() + scaleIn() + slideInVertically { height -> slideInOffset(height) },
                    exit = fadeOut() + scaleOut() + slideOutVertically { height -> slideOutOffset(height) },
                ) {
                    volumeContent(sliderVolumes, mediaPlayer)
                }

                // 3. LA BARRE DE CONTROLE DISCRÈTE
                AnimatedVisibility(
                    visible = !expandedCtl,
                    enter = fadeIn() + scaleIn() + slideInVertically { height -> slideInOffset(height) },
                    exit = fadeOut() + scaleOut() + slideOutVertically { height -> slideOutOffset(height) },
                ) {
                    satbContent(mediaPlayer, tempo)
                }

                // The gap is only added while the controls are shown, so the collapsed panel stays
                // compact.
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
                            val currentMode by sharedScreenModel.abModeState.collectAsState()

                            // The when covers every enum value. IDLE and LOOP_ACTIVE share the
                            // same label, and the button colour tells them apart.
                            val abText = when (currentMode) {
                                SharedScreenModel.ABModeState.WAITING_FOR_A -> "A ?"
                                SharedScreenModel.ABModeState.WAITING_FOR_B -> "B ?"
                                SharedScreenModel.ABModeState.IDLE,
                                SharedScreenModel.ABModeState.LOOP_ACTIVE -> "A B"
                            }

                            val isAtStart = loopState.first == -1L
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
                               abButtonContent(abText, isWaitingForB, isLooping)
                            }
                        }

                    Spacer(Modifier.weight(1f)) // Remplit l'espace restant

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

                    // On Android play/pause comes before the instrument menu; on other platforms
                    // the order is reversed.
                    if(platform.startsWith("Android")){
                        playPauseContent(onPlayPauseClick, isPause)


                        // --------- le menu des instruments ---------
                        Spacer(Modifier.weight(1f))
                        instrumentContent(mediaPlayer, selectedInstru, isPianoSelected)

                    } else
                    {
                        // --------- le menu des instruments ---------
                        instrumentContent(mediaPlayer, selectedInstru, isPianoSelected)

                        Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                        playPauseContent(onPlayPauseClick, isPause)
                    }

                    Spacer(Modifier.weight(1f)) // Remplit l'espace restant

                    // The overall volume slider appears only when the platform name starts with
                    // "Java".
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
                        // Toggling expandedCtl shows or hides the seek bar and the discrete
                        // control bar together.
                        IconButton(onClick = { expandedCtl = !expandedCtl },
                            modifier = Modifier.size(48.dp) // 48 dp minimum est la norme universelle M3
                        ) {
                            expandToggleIcon(expandedCtl)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Répète l'action de tempo tant que la zone reste pressée, en accélérant au fil du temps.
 *
 * @param sharedScreenModel Le modèle partagé de l'écran
 * @param onSynchronizePiano Action exécutée à chaque déclenchement accepté
 */
@OptIn(ExperimentalTime::class)
fun Modifier.instantTempoPress(
    sharedScreenModel: SharedScreenModel,
    onSynchronizePiano: () -> Unit
): Modifier = this.pointerInput(sharedScreenModel) { // La clé relance la détection si le modèle change
    forEachGesture {
        awaitPointerEventScope {
            var isPressed = false
            var job: Job? = null

            // DRAPEAU D'ARRÊT CENTRALISÉ
            var isTaskRunning = false

            // This loop only returns when the gesture scope is cancelled, so one scope handles
            // every press and release.
            while (true) {
                val event = awaitPointerEvent()
                // Any pointer still down counts as held; the repeat stops only when every pointer
                // is up.
                if (event.changes.any { change -> change.pressed }) {
                    // Pointer events keep arriving while the finger stays down; this guard keeps
                    // it to one instant trigger and one repeat job per press.
                    if (isPressed) continue
                    isPressed = true

                    isTaskRunning = true

                    // PREMIÈRE EXÉCUTION INSTANTANÉE
                    if (sharedScreenModel.tryTriggerTempoAction()) {
                        onSynchronizePiano()
                    }

                    // Lancement de la boucle d'accélération
                    job = sharedScreenModel.coroutineScope.launch(Dispatchers.Default) {
                        val startDelayMs = sharedScreenModel.bpmTriggerDebounceMs
                        val timeToReachMinMs = 13000L
                        // The start mark is taken once per press, so the acceleration keeps
                        // building for the whole hold and restarts from zero on the next press.
                        val startTimeMark = Clock.System.now().toEpochMilliseconds()

                        // Both the flag and the cancel stop the loop; cancelling also interrupts a
                        // pending delay at once.
                        while (isTaskRunning) {
                            // Each cycle waits startDelayMs and then dynamicDelay, so the real
                            // interval between triggers is their sum, not dynamicDelay alone.
                            delay(startDelayMs)

                            val now = Clock.System.now().toEpochMilliseconds()
                            val startTime = startTimeMark // On réutilise la marque de départ absolue
                            val elapsed = (now - startTime).coerceAtLeast(0L)
                            val progress = (elapsed.toFloat() / timeToReachMinMs.toFloat()).coerceIn(0f, 1f)

                            // FONCTION D'ACCÉLÉRATION
                            val dynamicDelay = (startDelayMs - (9000L * progress)).toLong().coerceAtLeast(4000L)

                            if (sharedScreenModel.tryTriggerTempoAction()) {
                                onSynchronizePiano()
                            }

                            delay(dynamicDelay)
                        }
                    }
                } else {
                    // Release resets the state so the next press triggers instantly again.
                    isPressed = false
                    isTaskRunning = false // Arrêt de la boucle
                    job?.cancel()
                    job = null
                }
            }
        }
    }
}
