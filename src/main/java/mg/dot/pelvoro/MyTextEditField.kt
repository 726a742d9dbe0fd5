/*
 * Wraps Compose's BasicTextField in a dimmed, rounded box whose text state is held locally and
 * resynced whenever the caller passes a new value. Edits flow from the field through an optional
 * transform into local state and then to the caller's callback; when the caller echoes that text
 * back as value, the sync sees equal text and does nothing.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
fun MyTextEditField(
    value: String,
    customFontSize: TextUnit,
    font: FontFamily? = FontFamily.SansSerif,
    color: Color,
    customPadding: Dp,
    customBrush: Brush,
    isEditable: Boolean,
    isAddable: Boolean,
    isWarn: Boolean? = false,
    funTransform: ((String) -> String)? = null,
    onValueChng: (String) -> Unit
) {

    // Not keyed on value, so this initial state, with the cursor at the end, is built only once;
    // later external changes arrive through the effect below.
    var textFieldValue by remember { mutableStateOf(TextFieldValue(text = value, selection = TextRange(value.length))) }

    // Sync the field with an externally changed value, keeping the selection when it still fits
    LaunchedEffect(value) {
        if (textFieldValue.text != value) {
            // For example, with the cursor at 8 and a new value of length 5, the cursor moves to
            // 5.
            val newSelection =
                if (textFieldValue.selection.start <= value.length) textFieldValue.selection
                else TextRange(value.length)
            textFieldValue = TextFieldValue(text = value, selection = newSelection)
        }
    }

    // An addable field whose value is "_" shows empty text instead.
    val displayText = if (isAddable && value == "_") "" else textFieldValue.text

    BasicTextField(
        value = textFieldValue.copy(text = displayText),
        onValueChange = { newValue ->
            if (isEditable || isAddable) {

                val raw = newValue.text

                // The transform runs only for editable fields; an addable-only field passes the
                // raw text through.
                val finalText = if (isEditable && funTransform != null) funTransform(raw) else raw

                // After a transform the old indices may not match the new text, so the cursor goes
                // to the end, e.g. "ab" becoming "AB" puts it at 2.
                val finalSelection = if (isEditable && funTransform != null) TextRange(finalText.length) else newValue.selection

                textFieldValue = newValue.copy(text = finalText, selection = finalSelection)

                // The caller gets the transformed text; when neither flag is set, edits are
                // dropped here and readOnly below blocks input too.
                onValueChng(finalText)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color.Black.copy(alpha = 0.3f),
                shape = RoundedCornerShape(4.dp)
            )
            .border(
                width = if (isWarn!!) 1.dp else 0.dp,
                color = if (isWarn) MaterialTheme.colorScheme.tertiary.copy(alpha = 1f) else Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .padding(customPadding),
        readOnly = !(isEditable || isAddable),
        textStyle = TextStyle(
            color = color,
            fontSize = customFontSize,
            fontFamily = font,
        ),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
        cursorBrush = customBrush
    )
}

/**
 * Top-level, so one copy is shared by all code in the process.
 */
var getOldValue: String = ""
