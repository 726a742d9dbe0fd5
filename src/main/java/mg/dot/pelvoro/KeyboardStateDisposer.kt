package mg.dot.pelvoro

import androidx.compose.runtime.DisposableEffectResult
import mg.dot.pelvoro.ui.SolfaKeyboardState

/**
 * A lightweight dispose handler that manages the lifecycle of the solfa keyboard state.
 * This acts as the DisposableEffectResult required by the Compose DisposableEffect.
 */
class KeyboardStateDisposer(private val keyboardState: SolfaKeyboardState) :
    DisposableEffectResult {
    /**
     * Called when the DisposableEffect leaves composition or its keys change, so the keyboard
     * never outlives it.
     */
    override fun dispose() {
        keyboardState.hide()
        keyboardState.isDialogActive = false
    }
}
