package mg.dot.pelvoro.solfa

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

/**
 * Helper function to request focus when edit mode is active.
 *
 * @param focusRequester The FocusRequester to request focus on
 * @param editMode The edit mode state
 */
fun requestFocusWhenEditing(
    focusRequester: FocusRequester,
    editMode: State<Boolean>,
) {
    // Focus is only requested while editing; when edit mode is off nothing happens and any current
    // focus is left alone.
    if (editMode.value) {
        focusRequester.requestFocus()
    }
}
