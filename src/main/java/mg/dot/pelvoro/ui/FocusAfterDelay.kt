/*
 * Waits 100 milliseconds, then requests focus; cancellation during the wait skips the request.
 */
package mg.dot.pelvoro.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun focusAfterDelay(focusRequester: FocusRequester) {
    delay(100)
    focusRequester.requestFocus()
}
