/*
 * Watches for double taps on the content. On each one, it passes the tap offset and the
 * menu-position state to ScreenSolfa.contentLambda2, then sets the contextual-menu flag to true.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class ScreenSolfaContentTapHandler(
        private val showContextualMenu: MutableState<Boolean>,
        private val menuPositionDelegate: MutableState<Offset>,
) : PointerInputEventHandler {
    /**
     * Opens the contextual menu at the position of a double tap.
     */
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is given, so single taps and long presses trigger nothing here.
        detectTapGestures(onDoubleTap = { tapOffset ->
            ScreenSolfa.contentLambda2(menuPositionDelegate, tapOffset)
            showContextualMenu.value = true
        })
    }
}
