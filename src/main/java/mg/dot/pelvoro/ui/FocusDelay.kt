/*
 * Waits 100 milliseconds, then asks the given requester for focus.
 */
package mg.dot.pelvoro.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestFocusAfterDelay(focusRequester: FocusRequester) {
    delay(100)
    focusRequester.requestFocus()
}
