package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal class HideSearchKeyboardsSuspend (
    private val keyboardController: SoftwareKeyboardController?,
    private val token: Int,
    private val scrollGuardToken: androidx.compose.runtime.MutableState<Int>,
    private val isScrollKeyboardGuard: MutableState<Boolean>,
){
    /**
     * The hide call lands 60 ms in, and the guard is released about 800 ms in.
     */
    suspend operator fun invoke() {
        delay(60)
        keyboardController?.hide()
        delay(740)
        // Ne lève la garde que si aucune demande plus récente n'a eu lieu.
        if (scrollGuardToken.value == token) isScrollKeyboardGuard.value = false
    }
}
