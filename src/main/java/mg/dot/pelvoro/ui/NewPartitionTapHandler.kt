package mg.dot.pelvoro.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * A single shared handler for any element that should absorb taps.
 */
val NewPartitionTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // Taps are swallowed without any action
    detectTapGestures { }
}
