/*
 * Moves the floating solfa keyboard by dragging: each drag step converts the pixel delta to dp,
 * adds it to the stored offset, clamps it and writes it back to SolfaKeyboardState.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import kotlin.ranges.coerceIn

class SolfaKeyboardDragHandler(
    private val density: Density,
    private val solfaKeyboardState: SolfaKeyboardState,
    private val screenWidth: Float,
    private val screenHeight: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            // With no custom offset yet, movement starts from the top-left corner.
            val currentOffset = solfaKeyboardState.customOffset ?: DpOffset(0.dp, 0.dp)
            // Keep the keyboard inside the screen, leaving room for its handle
            val newX = (currentOffset.x + with(density) { dragAmount.x.toDp() })
                .coerceIn(0.dp, (screenWidth - 100).dp)
            // Screen sizes are taken as dp, so a height of 800 keeps Y within 0 to 750 dp.
            val newY = (currentOffset.y + with(density) { dragAmount.y.toDp() })
                .coerceIn(0.dp, (screenHeight - 50).dp)
            solfaKeyboardState.updateCustomOffset(DpOffset(newX, newY))
        }
    }
}
