/*
 * Shows or hides the system keyboard from search and custom-keyboard state, hiding it whenever
 * search is inactive or the custom keyboard flag is off.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController

fun updateSoftwareKeyboard(
    isAndroid: Boolean,
    keyboardController: SoftwareKeyboardController?,
    isSearchActive: State<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    isNumericKeyboard: MutableState<Boolean>
) {
    if (isSearchActive.value && isCustomKeyboardVisible.value) {
        // On Android, a numeric keyboard keeps the system keyboard hidden.
        if (isAndroid && isNumericKeyboard.value) {
            keyboardController?.hide()
        } else {
            keyboardController?.show()
        }
    } else {
        keyboardController?.hide()
    }
}
