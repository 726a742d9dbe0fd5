/*
 * Same steps as focusAfterDelay: a 100 millisecond cancellable wait, then a focus request.
 */
package mg.dot.pelvoro.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun focusAfterDelayInDrawer(
    focusRequester: FocusRequester
) {
    delay(100)
    focusRequester.requestFocus()
}
