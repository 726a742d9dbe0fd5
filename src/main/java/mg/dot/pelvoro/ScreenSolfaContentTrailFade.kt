/*
 * Sets the trail alpha to full opacity at once, without animating.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun screenSolfaContentTrailFade(trailAlpha: Animatable<Float, AnimationVector1D>) {
    trailAlpha.snapTo(1f)
}
