/*
 * Draws the chrome of a single-line search field and holds no state: the caller owns the text, the
 * keyboard mode and the interaction source, and these functions only read them and pass clicks
 * back through callbacks. searchFieldDecoration wraps the caller's inner text field in a Material3
 * DecorationBox and places trailingActions as its trailing icon. trailingActions lays out the
 * optional keyboard toggle and the clear button, and numericKeyboardIcon picks the toggle's glyph.
 * onFieldFocusChanged calls its callback only when focus is gained, never when it is lost.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Abc
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled._123
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Helpers for the search field of the top bar: focus tracking, the numeric keyboard icon,
// the trailing action buttons and the decoration around the text input.

private fun Modifier.onFieldFocusChanged(onFieldFocused: () -> Unit) =
    onFocusChanged { if (it.isFocused) onFieldFocused() }

// --- Trailing icon: keyboard-mode toggle + clear ---

@Composable
private fun numericKeyboardIcon(isNumericKeyboard: Boolean) {
    // The glyph shows the mode a tap would switch to: Abc while the numeric keyboard is on, 123
    // otherwise, drawn at 22 dp inside the 32 dp button.
    Icon(
        imageVector =
            if (isNumericKeyboard) Icons.Default.Abc
            else Icons.Filled._123,
        contentDescription = "Icon to change ABC 123",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.tertiary,
    )
}

/**
 * Clicks go straight to the callbacks; isNumericKeyboard only picks the toggle's glyph and changes
 * nothing here.
 */
@Composable
private fun trailingActions(
    isAndroid: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    isNumericKeyboard: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) {
        // When isAndroid is false the Row holds only the clear button.
        if (isAndroid) {
            // ABC/123 toggle, shown on Android only.
            IconButton(
                onClick = onToggleNumericKeyboard,
                modifier = Modifier.size(32.dp),
            ) { numericKeyboardIcon(isNumericKeyboard) }
        }
        // The clear button shows even when the text is empty; the clearing itself is left to
        // onClearSearch.
        IconButton(
            onClick = onClearSearch,
            modifier = Modifier.size(32.dp),
        ) {
            Icon(Icons.Default.Close, "Clear search")
        }
    }
}

// Decoration around the search input: transparent container and indicator, tight horizontal
// padding, and the trailing Row above as trailing icon.
@Composable
private fun searchFieldDecoration(
    textInput: TextFieldValue,
    sharedInteractionSource: MutableInteractionSource,
    isAndroid: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    isNumericKeyboard: Boolean,
    innerTextField: @Composable () -> Unit,
) {
    // The placeholder appears only while textInput.text is empty, and focus-driven styling follows
    // sharedInteractionSource, so the caller should pass the same interaction source to the inner
    // text field.
    androidx.compose.material3.TextFieldDefaults.DecorationBox(
        value = textInput.text,
        innerTextField = innerTextField,
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = sharedInteractionSource,
        isError = false,
        placeholder = { Text("Search") },
        leadingIcon = {
            Icon(Icons.Default.Search, contentDescription = "Search")
        },
        trailingIcon = {
            trailingActions(
                isAndroid = isAndroid,
                onToggleNumericKeyboard = onToggleNumericKeyboard,
                onClearSearch = onClearSearch,
                isNumericKeyboard = isNumericKeyboard
            )
        },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
    )
}
