/*
 * Animates the trail alpha to 0 over 1500 ms and replaces the trail points with an empty list only
 * after that animation completes.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

suspend fun fadeTrailSlowSecond(
    trailAlpha: Animatable<Float, AnimationVector1D>,
    trailPointsDelegate: MutableState<List<Offset>>
) {
    trailAlpha.animateTo(0f, tween(1500))
    ScreenSolfa.setTrailPoints(trailPointsDelegate, emptyList())
}
