/*
 * Fades the trail out over 1500 ms, then empties its points and leaves the alpha at 0; a cancelled
 * fade leaves the points in place.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun fadeTrailSlowFirst(
    trailAlpha: Animatable<Float, AnimationVector1D>,
    trailPointsDelegate: MutableState<List<Offset>>
) {
    trailAlpha.animateTo(0f, tween(1500))
    ScreenSolfa.setTrailPoints(trailPointsDelegate, emptyList())
}
