/*
 * Shows one suggestion as a pill-shaped chip; tapping it completes the entry being typed in a
 * ';'-separated list. PlaylistEditorItem builds a PlaylistEditorClearAction for each name and
 * remembers it, so recomposition reuses the same handler while the name, callback and keyboard are
 * unchanged. The action first rewrites the shared TextFieldValue state, then reports the new text
 * through onRawTextChange. The label cuts long names to one ellipsized line.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.PlaylistEditorItem(
    items: List<String>,
    onRawTextChange: (String) -> Unit,
    keyboard: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    fieldValue: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    index: Int,
) {
    // The index must be within items, or this lookup throws.
    val fullDisplayName = items[index]
    val onClick = remember(fullDisplayName, onRawTextChange, keyboard) {
        PlaylistEditorClearAction(
            fullDisplayName = fullDisplayName,
            onRawTextChange = onRawTextChange,
            keyboard = keyboard,
            focusRequester = focusRequester,
            fieldValue = fieldValue,
        )
    }
    SuggestionChip(
        onClick = onClick,
        label = { PlaylistEditorLabel(fullDisplayName = fullDisplayName) },
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(0.4f)),
    )
}

/**
 * Chip click: the entry being typed (the text after the last ';') becomes the chip's full name,
 * followed by "; " for the next entry; the editor keeps the focus and the keyboard.
 */
internal class PlaylistEditorClearAction(
    private val fullDisplayName: String,
    private val onRawTextChange: (String) -> Unit,
    private val keyboard: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val fieldValue: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val text = fieldValue.value.text
        // Example: "Rock; Ja" gives head "Rock; " and, for Jazz, new text "Rock; Jazz; ". With no
        // ';' the fallback is empty, so "Ja" becomes "Jazz; ".
        val head = text.substringBeforeLast(';', "").let { if (it.isEmpty()) "" else "$it; " }
        val newText = "$head$fullDisplayName; "
        // A collapsed selection at the end puts the cursor after the trailing "; ", ready for the
        // next entry.
        fieldValue.value = androidx.compose.ui.text.input.TextFieldValue(newText, androidx.compose.ui.text.TextRange(newText.length))
        onRawTextChange(newText)
        focusRequester.requestFocus()
        keyboard?.show()
    }
}

@Composable
private fun PlaylistEditorLabel(fullDisplayName: String) {
    Text(fullDisplayName, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
