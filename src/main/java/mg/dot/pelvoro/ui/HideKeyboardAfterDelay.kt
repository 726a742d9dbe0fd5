/*
 * Waits 30 milliseconds, then hides the software keyboard if a controller is present.
 */
package mg.dot.pelvoro.ui

import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

suspend fun hideKeyboardAfterDelay(
    keyboardController: SoftwareKeyboardController?
) {
    delay(30)
    keyboardController?.hide()
}
