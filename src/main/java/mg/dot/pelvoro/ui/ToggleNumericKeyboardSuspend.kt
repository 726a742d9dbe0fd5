/*
 * Requests focus for the given requester after a 50 ms delay, then shows the software keyboard if
 * a controller is present.
 */
package mg.dot.pelvoro.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal class ToggleNumericKeyboardSuspend (
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?
){
    suspend operator fun invoke() {
        delay(50)
        focusRequester.requestFocus()
        keyboardController?.show()
    }
}
