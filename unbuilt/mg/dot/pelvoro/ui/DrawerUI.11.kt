/*
 * Private helpers for a drawer screen: two composables run inside an AnimatedVisibilityScope and
 * pass the current values of shared State objects into QRDisplay and SearchOverlayCard, while
 * plain functions write those states or toggle the shared model's modes when a partition is picked
 * or keyboards close.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

private fun onTextInputChange(textInput: MutableState<TextFieldValue>, value: TextFieldValue) {
    textInput.value = value
}

private fun onKeyboardHeightChange(keyboardHeightDp: MutableState<Dp>, height: Dp) {
    keyboardHeightDp.value = height
}
