package mg.dot.pelvoro.ui

import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import unnamed.SharedScreenModel

// Out of the build: press-and-hold tempo modifier of MidiControlPanel.kt (first commit 383-454). Nothing calls
// it and the SharedScreenModel members it needs (tryTriggerTempoAction, coroutineScope, bpmTriggerDebounceMs)
// exist in no version of the model.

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
            try {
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
            } finally {
                isTaskRunning = false
                job?.cancel()
            }
        }
    }
}
