/*
 * Shows a custom numeric keyboard during an Android search and turns its key presses into search
 * text. Each key handler builds a new text value with the cursor at the end. It passes that value
 * to the caller through onTextChanged and writes the same string into the shared model's search
 * text, so the two stay equal. A prefix key tries to resolve the prefix plus the typed digits to a
 * drawer file and load it; otherwise the text is replaced by the prefix. Two extension functions
 * forward keyboard events to optional handlers on SolfaKeyboardState.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel

/**
 * The keyboard is shown only when all four flags are true: search active, Android, keyboard
 * visible and numeric mode; if any one is false it slides out.
 */
@Composable
fun CustomKeyboardSection(
    isSearchActive: Boolean,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isCustomKeyboardVisible: Boolean,
    isNumericKeyboard: Boolean,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    isFullScreenEnabled: Boolean,
    density: Density,
    onKeyboardHeightMeasured: (Dp) -> Unit,
    onHideKeyboard: () -> Unit,
    onToggleKeyboard: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The keyboard slides in from, and out to, the bottom edge by its full height
    AnimatedVisibility(
        visible = isSearchActive && isAndroid && isCustomKeyboardVisible && isNumericKeyboard,
        enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }),
        exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }),
        modifier = modifier
    ) {
        // The height is reported on every layout pass, converted from pixels to Dp with the given
        // density, so the caller can make room for the keyboard.
        CustomKeyboard(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                onKeyboardHeightMeasured(density.run { coordinates.size.height.toDp() })
            },
            onDigit = {
                val newText = textInput.text + it
                onTextChanged(TextFieldValue(newText, selection = TextRange(newText.length)))
                sharedScreenModel.updateSearchTxt(newText)
            },
            onBackspace = {
                if (textInput.text.isNotEmpty()) {
                    // Removes only the last character, and backspace on empty text changes nothing
                    // and sends no update.
                    val newText = textInput.text.dropLast(1)
                    onTextChanged(TextFieldValue(newText, selection = TextRange(newText.length)))
                    sharedScreenModel.updateSearchTxt(newText)
                }
            },
            onHideKeyboard = onHideKeyboard,
            onPrefix = { prefix ->
                val digits = textInput.text.trim()
                val cleanPrefix = prefix.trim().lowercase()

                var matchingItem: DrawerItem? = null

                if (digits.isNotEmpty() && digits.all { it.isDigit() }) {
                    // For prefix " ABC " and digits "12", this tries "abc-12.txt", then
                    // "abc-12-1.txt", then "abc-12-2.txt", and stops at the first suffix that
                    // matches. The search is skipped when the trimmed text is empty or has any
                    // non-digit.
                    val suffixesToTry = listOf("", "-1", "-2")
                    for (suffix in suffixesToTry) {
                        val targetFileName = "$cleanPrefix-$digits$suffix.txt"
                        // Within one suffix, the first drawer item in list order whose path ends
                        // with the name wins, and case is ignored.
                        val match = sharedScreenModel.drawerItems.value.firstOrNull {
                            it.path.endsWith(targetFileName, ignoreCase = true)
                        }
                        if (match != null) {
                            matchingItem = match
                            break
                        }
                    }
                }

                if (matchingItem != null) {
                    // Match found: clear the search and open the file
                    onTextChanged(TextFieldValue("", selection = TextRange.Zero))
                    sharedScreenModel.updateSearchTxt("")
                    sharedScreenModel.reset()
                    solfaScreenModel.loadFromFile(matchingItem.path)
                } else {
                    // No match - insert text and stay open for user to complete
                    onTextChanged(TextFieldValue(prefix, selection = TextRange(prefix.length)))
                    // The prefix replaces the typed text rather than being added to it, so any
                    // digits typed before are dropped.
                    sharedScreenModel.updateSearchTxt(prefix)
                }
            },
            onToggleKeyboard = onToggleKeyboard,
            isFullScreenEnabled = isFullScreenEnabled,
            isAndroidLandscape = isAndroidLandscape
        )
    }
}
