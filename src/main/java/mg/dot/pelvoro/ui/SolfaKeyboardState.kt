/*
 * Holds Compose-observable state for a solfa keyboard dialog: its visibility, the active voice and
 * the callbacks that the caller supplies through show. The show call does nothing unless
 * isDialogActive is already true. A dragged position is saved to settings and restored when the
 * object is built.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.russhwolf.settings.Settings

import mg.dot.pelvoro.provideSettings

class SolfaKeyboardState {
    var isVisible by mutableStateOf(false)
        private set
    var isDialogActive by mutableStateOf(false)
    var activeVoiceIndex by mutableStateOf(0)
        private set

    var currentText by mutableStateOf("")

    // On stocke les actions directement dans l'état
    var onNoteInput: ((String) -> Unit)? = null
    var onBackspace: (() -> Unit)? = null
    var onCloseDialog: (() -> Unit)? = null
    var onBuildEdit: (() -> Unit)? = null
    var onCustomSymbol: ((String) -> Unit)? = null

    var onTabNextVoice: (() -> Unit)? = null
    var onMarker: (() -> Unit)? = null

    // Position par défaut
    var dialogPosition by mutableStateOf(IntOffset.Max)

    var customOffset by mutableStateOf<DpOffset?>(null)

    private val prefs: Settings = provideSettings()

    /**
     * The value -1 marks an axis with nothing saved, and an offset is restored only when both axes
     * have saved values.
     */
    init {
        val savedX = prefs.getFloat("solfa_keyboard_x", -1f)
        val savedY = prefs.getFloat("solfa_keyboard_y", -1f)
        if (savedX != -1f && savedY != -1f) {
            customOffset = DpOffset(savedX.dp, savedY.dp)
        }
    }

    /**
     * Writes the x and y values as raw dp floats under the same keys that init reads.
     */
    fun updateCustomOffset(newOffset: DpOffset) {
        customOffset = newOffset
        prefs.putFloat("solfa_keyboard_x", newOffset.x.value)
        prefs.putFloat("solfa_keyboard_y", newOffset.y.value)
    }

    // On injecte les actions ici
    fun show(
        initialVoice: Int = 0,
        initialValue: String = "",
        onNote: (String) -> Unit,
        onDelete: () -> Unit,
        onSymbol: (String) -> Unit,
        onBuild: () -> Unit,
        onClose: () -> Unit,
        onTab: () -> Unit
    ) {
        if(!isDialogActive) {
            return
        }
        activeVoiceIndex = initialVoice
        onNoteInput = onNote
        onBackspace = onDelete
        onCustomSymbol = onSymbol
        onCloseDialog = onClose
        onBuildEdit = onBuild
        onTabNextVoice = onTab
        // Visibility is set only after every callback is stored. onMarker and currentText are left
        // as they were.
        isVisible = true
    }

    /**
     * Only hides the dialog, so the callbacks and the active voice stay until the next show
     * replaces them.
     */
    fun hide() {
        isVisible = false
    }
}
