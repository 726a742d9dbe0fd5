/*
 * Pushes the state's search title into the text field when the texts differ, so equal texts keep
 * their selection.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

fun syncSearchTitle(
    searchTitleFlow: State<String>,
    textInput: MutableState<TextFieldValue>
) {
    if (searchTitleFlow.value != textInput.value.text) {
        // Puts a collapsed cursor at the end, so "abc" gives position 3.
        textInput.value = TextFieldValue(
            text = searchTitleFlow.value,
            selection = TextRange(searchTitleFlow.value.length)
        )
    }
}
