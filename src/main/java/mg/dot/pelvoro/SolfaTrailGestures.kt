/*
 * Turns the canvas's raw pointer events into a drawn trail and navigation commands, one gesture
 * per pass of the outer loop. Each pass records points into trailPoints and, after 25 px of
 * travel, classifies the drag once. A vertical drag is followed until release. A horizontal one is
 * consumed and, on release, measured against the screen width to pick a command. Fades are
 * launched in coroutineScope, so the loop returns to waiting for input without delay.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel
import kotlin.math.abs

/**
 * Détection gestes sur le canvas.
 * - 1 doigt horizontal → swipe gauche/droite → nextStanzaOrSong / prevStanzaOrSong
 * - 2 doigts horizontal → swipe gauche/droite → piste suivante / précédente
 * - Swipe vertical → suit la trace jusqu'au relâchement
 * - Trace affichée pendant le geste
 */
internal suspend fun AwaitPointerEventScope.detectSolfaTrailGestures(
    coroutineScope: CoroutineScope,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    scrollState: ScrollState,
    trailAlpha: Animatable<Float, AnimationVector1D>,
    trailPoints: MutableState<List<Offset>>,
    screenWidthPx: MutableState<Int>
) {
    while (true) {
        val initialEvent = awaitPointerEvent()
        val pressed = initialEvent.changes.filter { it.pressed }
        if (pressed.isEmpty()) continue
        // The finger count comes from this first event only, so a second finger landing later
        // still gives a one-finger swipe.
        val fingerCount = pressed.size
        val startChange = pressed.first()
        val startPos = startChange.position

        // Les gestes partant du bord gauche sont ignorés
        if (startPos.x < 60f) continue

        // Phase 1 : suivre la ligne
        var startX = startPos.x
        var dragX = startX
        var dragY = startPos.y
        var moved = false
        var horizontal = false
        var vertical = false

        coroutineScope.launch { screenSolfaContentTrailFade(trailAlpha) }

        // Each change publishes a fresh copy, so the state never holds the list still being
        // appended to.
        val localPoints = mutableListOf(startPos)
        trailPoints.value = localPoints.toList()

        // Any exception other than cancellation abandons only the current gesture, and the outer
        // loop then waits for a new press.
        try {
            move@ while (true) {
                val move = awaitPointerEvent()
                val allPressed = move.changes.filter { it.pressed }
                if (allPressed.isEmpty()) break

                // Tracks the finger that started the gesture; if it lifted while another stays
                // down, the first remaining finger is used.
                val currentChange = allPressed.firstOrNull { it.id == startChange.id } ?: allPressed.first()
                dragX = currentChange.position.x
                dragY = currentChange.position.y
                localPoints.add(Offset(dragX, dragY))
                trailPoints.value = localPoints.toList()

                val dX = abs(dragX - startX)
                val dY = abs(dragY - startPos.y)

                // The drag counts as horizontal only when its horizontal travel exceeds five times
                // its vertical travel. For example, dX 30 with dY 5 is horizontal, while dX 30
                // with dY 10 is vertical.
                if (dX > 25f || dY > 25f) {
                    moved = true
                    if (dX > dY * 5f) {
                        horizontal = true
                    } else {
                        vertical = true
                    }
                    break@move
                }
            }

            if (!moved) {
                // Released within 25 px: no command is sent and the trail fades quickly.
                coroutineScope.launch { fadeTrailQuick(trailAlpha, trailPoints) }
                continue
            }

            if (vertical) {
                // A vertical drag sends no command and consumes nothing; the original finger's
                // points are added until every pointer is up.
                while (true) {
                    val end = awaitPointerEvent()
                    if (end.changes.none { it.pressed }) break
                    end.changes.firstOrNull { it.id == startChange.id }?.let {
                        localPoints.add(it.position)
                        trailPoints.value = localPoints.toList()
                    }
                }
                coroutineScope.launch { fadeTrailSlowFirst(trailAlpha, trailPoints) }
                continue
            }

            if (!horizontal) continue

            // From here on the tracked changes are consumed, marking the horizontal swipe as
            // handled.
            startChange.consume()

            while (true) {
                val move = awaitPointerEvent()
                val allPressed = move.changes.filter { it.pressed }
                allPressed.firstOrNull { it.id == startChange.id }?.let {
                    dragX = it.position.x
                    dragY = it.position.y
                    localPoints.add(Offset(dragX, dragY))
                    trailPoints.value = localPoints.toList()
                }
                // Ends only when no pointer is pressed, so dragX keeps the last position seen
                // before release.
                if (allPressed.isEmpty()) break
                val change = allPressed.firstOrNull { it.id == startChange.id } ?: allPressed.first()
                dragX = change.position.x
                change.consume()
            }

            // Détecter le swipe complet
            val totalDragX = dragX - startX
            val width = screenWidthPx.value.toFloat()
            // At a width of 1080 px the threshold is 108 px, so a move from x 900 to 700 (−200)
            // counts and, being leftward, goes forward. A width of 0 disables every command.
            val threshold = width * 0.1f

            if (width > 0f && abs(totalDragX) >= threshold) {
                if (fingerCount >= 2) {
                    val nextPath = if (totalDragX < 0) {
                        sharedScreenModel.getNextPlaylistItemPath()
                    } else {
                        sharedScreenModel.getPrevPlaylistItemPath()
                    }
                    // A null or blank path changes nothing; otherwise the shared model is reset
                    // before the new file loads.
                    if (!nextPath.isNullOrBlank()) {
                        sharedScreenModel.reset()
                        solfaScreenModel.loadFromFile(nextPath)
                    }
                } else {
                    if (totalDragX < 0) {
                        sharedScreenModel.nextStanzaOrSong(
                            solfaScreenModel, coroutineScope, scrollState
                        )
                    } else {
                        sharedScreenModel.prevStanzaOrSong(
                            solfaScreenModel, coroutineScope, scrollState
                        )
                    }
                }
            }
            // Runs whether or not the swipe reached the threshold.
            coroutineScope.launch { fadeTrailSlowSecond(trailAlpha, trailPoints) }
        } catch (e: CancellationException) {
            // The detector is restarted when its keys change: let the old loop end.
            throw e
        } catch (e: Exception) {
            // ignorer
        }
    }
}
