/*
 * Loops without end over pointer events, setting the flag true on Enter and false on Exit.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

suspend fun AwaitPointerEventScope.trackHover(isHovered: MutableState<Boolean>) {
  while (true) {
    val event = awaitPointerEvent()
    // Other event types, such as Move or Press, leave the flag as it is.
    when (event.type) {
      PointerEventType.Enter -> isHovered.value = true
      PointerEventType.Exit -> isHovered.value = false
    }
  }
}
