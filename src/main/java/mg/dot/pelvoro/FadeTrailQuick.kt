/*
 * Fades the trail out over 300 ms, then empties its points; if the fade is cancelled before it
 * finishes, the points stay.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun fadeTrailQuick(
    trailAlpha: Animatable<Float, AnimationVector1D>,
    trailPointsDelegate: MutableState<List<Offset>>
) {
    trailAlpha.animateTo(0f, tween(300))
    ScreenSolfa.setTrailPoints(trailPointsDelegate, emptyList())
}
