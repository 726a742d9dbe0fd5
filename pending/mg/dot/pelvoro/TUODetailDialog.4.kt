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
import mg.dot.pelvoro.solfa.Solfa

/**
 * Single text field used to edit solfa notation.
 *
 * The field keeps its own [TextFieldValue] (text and selection) and resynchronises it
 * whenever [value] changes from outside, keeping the cursor where it was if it still fits.
 * When [isWarn] is true a border in the theme's tertiary colour is drawn around the field.
 */
@Composable
fun SolfaTextEditField(
    value: String,
    customFontSize: TextUnit,
    font: FontFamily? = FontFamily.SansSerif,
    color: Color,
    customPadding: Dp,
    customBrush: Brush,
    isWarn: Boolean? = false,
    readOnly: Boolean,
    funTransform: ((String) -> String)? = null,
    onValueChng: (String) -> Unit
) {
    // Created once per composition; later changes to value reach it only through the effect below.
    var textFieldValueState by remember {
        mutableStateOf(TextFieldValue(value, TextRange(value.length)))
    }

    // Apply external changes of [value] while keeping the selection when it is still in range.
    LaunchedEffect(value) {
        if (textFieldValueState.text != value) {
            // Only the selection start is compared, so a selection whose end lies past the new
            // text can be kept as is.
            val newSelection = if (textFieldValueState.selection.start <= value.length)
                textFieldValueState.selection
            else
                TextRange(value.length)
            // Reassigning the state here also drops any composition range the old value carried.
            textFieldValueState = TextFieldValue(value, newSelection)
        }
    }

    // Every edit passes through funTransform before it is stored and reported, so the field and
    // the caller always hold the same transformed text.
    BasicTextField(
        value = textFieldValueState,
        onValueChange = { newValue ->
            val transformed = funTransform?.invoke(newValue.text) ?: newValue.text
            textFieldValueState = newValue.copy(text = transformed)
            onValueChng(transformed)
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
            .border(
                if (isWarn!!) 1.dp else 0.dp,
                if (isWarn) MaterialTheme.colorScheme.tertiary.copy(alpha = 1.5f) else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .padding(customPadding),
        readOnly = readOnly,
        textStyle = TextStyle(color = color, fontSize = customFontSize, fontFamily = font),
        keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Ascii),
        cursorBrush = customBrush
    )
}

/**
 * Validates the user's musical input against a regex pattern derived from a reference
 * template.
 *
 * ## Add and drop keys `>` and `<`
 * When [input] matches [Solfa.REGEX_NOTE_TOADD], or contains `<`, the template regex is
 * bypassed and a **preview string** is returned instead. Callers check
 * [ValidNoteResult.isValid] and may use [ValidNoteResult.message] to render preview text
 * below the field.
 *
 * @param input    Current text in the TextField.
 * @param template Reference template.
 * @return [ValidNoteResult] containing validity and optional preview message.
 */
private fun validateMusicalInput(input: String, template: String): ValidNoteResult {
    // An empty template never validates, whatever the input.
    if (template.isEmpty()) return ValidNoteResult(isValid = false, message = "")

    // --- 1. `>` adds a note, `<` removes one — return preview, skip regex ---
    // This block must come before the cleaning below, which removes these annotations.

    Solfa.REGEX_NOTE_TOADD.find(input)?.let { matchAddNote ->
        val fullMatch = matchAddNote.value.replace(">", "")
        // Groups 1 and 2 give the original note and its octave marks; groups 3 and 4 give the note
        // being added.
        val firstNoteOrigin = matchAddNote.groupValues[1] + matchAddNote.groupValues[2]
        val newNote = matchAddNote.groupValues[3] + matchAddNote.groupValues[4]
        // For example, groups "d", "", "r", "" give the preview "+ d ↠ r".
        val previewText = "+ $firstNoteOrigin \u21a0 $newNote" // ↠
        return ValidNoteResult(isValid = true, message = previewText)
    }

    // Any '<' takes this path, so input with a '<' that the drop pattern rejects is never checked
    // against the template.
    if (input.contains("<")) {
        val matchDropNote = Solfa.REGEX_NOTE_TODROP.find(input)
        if (matchDropNote != null) {
            val droppedNote = matchDropNote.groupValues[1]
            val octaveSubscript = matchDropNote.groupValues[2]
            val previewText = "${droppedNote + octaveSubscript} \u232B ?" // ⌫
            return ValidNoteResult(isValid = true, message = previewText)
        }
        // The drop marker is present but malformed; the template check is skipped and this message
        // is returned.
        return ValidNoteResult(isValid = false, message = "< incorrect")
    }

    // --- 2. Normal editing path: strip parentheses and spaces ---

    val cleanInput = input
        .replace("(", "").replace(")", "").replace(" ", "")
        .replace(Solfa.REGEX_NOTE_TOADD, "$3$4")  // keep only the shifted note
        .replace(Solfa.REGEX_NOTE_TODROP, "$1$2") // keep only the dropped note

    // Only parentheses are removed from the template; its spaces and other symbols stay and are
    // matched literally.
    val cleanTemplate = template.replace("(", "").replace(")", "")

    // --- 3. Regex construction ---
    // Each letter of the template becomes one solfa token followed by optional octave marks.
    // The multi-char tokens (di, ri, fi, si, ta) are listed before the single-char class so
    // they are not consumed as separate letters.

    val pitchRegexPattern = "(?:\u2015|di|ri|fi|si|ta|[drmfsltz])[\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074]*"

    // The pattern is built one template character at a time, in order.
    val regexBuilder = StringBuilder()
    cleanTemplate.forEachIndexed { index, char ->
        when {
            // Ranges use `until`, so 'Z' and 'z' fall through to the later branches; any other
            // letter becomes one pitch token.
            char in 'A' until 'Z' || char in 'a' until 'z' ->
                regexBuilder.append(pitchRegexPattern)

            // Reached only because of the `until` bound above: a 'z' in the template makes a
            // single space optional, yet cleanInput has already had all spaces removed.
            char == 'z' ->
                regexBuilder.append(" ?")

            // A template '.' must appear in the input as '•', not as a period.
            char == '.' ->
                regexBuilder.append("\u2022") // •

            char == ',' -> regexBuilder.append(",") // ,
            char == '-' -> {
                // In the sequence ".-," the '-' only allows optional whitespace.
                val prevChar = if (index > 0) cleanTemplate[index - 1] else null
                // Neighbours are read from cleanTemplate, so parentheses between '.', '-' and ','
                // do not break the ".-," check.
                val nextChar = if (index < cleanTemplate.lastIndex) cleanTemplate[index + 1] else null

                if (prevChar == '.' && nextChar == ',') {
                    // Appended right after the '•' from the preceding '.', this "?" makes that dot
                    // optional, then allows any run of whitespace.
                    regexBuilder.append("?[\\s]*")
                } else {
                    // Held note in the middle of the melodic line.
                    regexBuilder.append("\u2015")
                }
            }
            else -> regexBuilder.append(Regex.escape(char.toString()))
        }
    }

    // Anchored at both ends, so the whole cleaned input must follow the template; extra or missing
    // tokens fail.
    val regex = "^${regexBuilder}$".toRegex()

    // --- 4. Matching and return ---
    val isValid = regex.matches(cleanInput)

    return ValidNoteResult(
        isValid = isValid,
        message = if (isValid) "" else "Erreur"
    )
}
