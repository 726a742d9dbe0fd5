package mg.dot.pelvoro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

/**
 * Shows items[index] as a chip; index must be within items or the lookup throws.
 */
@Composable
fun LazyItemScope.PlaylistEditorItem(
    items: List<String>,
    onRawTextChange: (String) -> Unit,
    keyboard: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    fieldValue: MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    index: Int,
) {
    val fullDisplayName = items[index]
    // Keyed only on name, callback and keyboard: a new focusRequester or fieldValue passed later
    // keeps the one captured first.
    val onClick = remember(fullDisplayName, onRawTextChange, keyboard) {
        PlaylistEditorClearAction(
            fullDisplayName = fullDisplayName,
            onRawTextChange = onRawTextChange,
            keyboard = keyboard,
            focusRequester = focusRequester,
            fieldValue = fieldValue,
        )
    }
    // RoundedCornerShape(50) is percent, so chip ends are fully round; the border is primary at
    // 40% alpha.
    SuggestionChip(
        onClick = onClick,
        label = { PlaylistEditorLabel(fullDisplayName = fullDisplayName) },
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(0.4f)),
    )
}
