/*
 * Adapts the trail gesture detector into a pointer input handler. It stores its collaborators once
 * and hands them to the detector each time the handler runs. Scroll, animation and trail state
 * live in the caller's MutableState and Animatable objects, so what the detector changes is
 * visible outside this class.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope

import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel

/**
 * Pointer handler that runs detectSolfaTrailGestures inside awaitPointerEventScope; all state it touches
 * is passed in, so the loop owns no state between gestures.
 */
class TrailPointerInput(
    private val coroutineScope: CoroutineScope,
    private val sharedScreenModel: SharedScreenModel,
    private val solfaScreenModel: SolfaScreenModel,
    private val scrollState: ScrollState,
    private val trailAlpha: Animatable<Float, AnimationVector1D>,
    private val trailPointsDelegate: MutableState<List<Offset>>,
    private val screenWidthPxDelegate: MutableState<Int>
) : PointerInputEventHandler {
    /**
     * Runs in the pointer input coroutine and suspends for as long as detectSolfaTrailGestures
     * does.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The detector gets AwaitPointerEventScope as its receiver, so it can await pointer
            // events directly; the constructor values are passed to it unchanged.
            detectSolfaTrailGestures(
                coroutineScope,
                sharedScreenModel,
                solfaScreenModel,
                scrollState,
                trailAlpha,
                trailPointsDelegate,
                screenWidthPxDelegate
            )
        }
    }
}
