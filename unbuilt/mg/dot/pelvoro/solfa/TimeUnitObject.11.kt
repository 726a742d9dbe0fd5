/*
 * Fits text into its box by laying it out, shrinking the font while it overflows, and hiding it
 * until a final size is reached. The layout callback writes both the font size and the readiness
 * flag. The draw block only reads the readiness flag, so a frame is painted only after a layout
 * that needs no further shrinking. The remaining functions each read or write one Compose state
 * holder used by the TimeUnitObject grid, such as dialog visibility, the selected item and index,
 * the menu position, and measured widths. Assigning through the setters triggers recomposition of
 * whatever reads that state.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.config.DisplayConfig

// Draws the content only once the font size has settled.
private fun AutoResizingText_0RjHWy0_lambda_48_lambda_45_lambda_44(
    readyToDraw: MutableState<Boolean>,
    scope: ContentDrawScope
) {
    // Until the layout callback sets the flag, nothing is drawn, so the user never sees the
    // intermediate oversized layouts.
    if (AutoResizingText_0RjHWy0_lambda_48_lambda_42(readyToDraw)) {
        scope.drawContent()
    }
}

// Shrinks the font by 10% while the text overflows and is still above minFontSize; otherwise marks it ready.
private fun AutoResizingText_0RjHWy0_lambda_48_lambda_47_lambda_46(
    minFontSize: TextUnit,
    fontSize: MutableState<TextUnit>,
    readyToDraw: MutableState<Boolean>,
    textLayoutResult: TextLayoutResult
) {
    // This runs after every layout, and a shrink changes state and causes another layout. For
    // example, 20sp with a 12sp minimum lays out at 20, 18, 16.2, 14.58, 13.12 and then 12, at
    // which point the size is no longer above the minimum and the text is marked ready even if it
    // still overflows.
    if (textLayoutResult.hasVisualOverflow) {
        // The comparison is strict, so a size exactly equal to minFontSize stops shrinking.
        if (AutoResizingText_0RjHWy0_lambda_38(fontSize) > minFontSize) {
            AutoResizingText_0RjHWy0_lambda_39(fontSize, (AutoResizingText_0RjHWy0_lambda_38(fontSize).value * 0.9f).coerceAtLeast(minFontSize.value).sp)
        } else {
            AutoResizingText_0RjHWy0_lambda_48_lambda_43(readyToDraw, true)
        }
    } else {
        AutoResizingText_0RjHWy0_lambda_48_lambda_43(readyToDraw, true)
    }
}

@Composable
private fun BoxWithConstraintsScope.AutoResizingText_0RjHWy0_lambda_48(
    density: Density,
    text: String,
    maxLines: Int,
    textStyle: TextStyle,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    minFontSize: TextUnit,
    fontSize: MutableState<TextUnit>
) {
    with(density) { maxWidth.toPx() }
    // Remembered so the flag survives the recompositions caused by each shrink; the draw block and
    // the layout callback share this one instance.
    val readyToDraw = remember { mutableStateOf(false) }
    // This is the number of newline-separated lines multiplied by maxLines; for example "a\nb"
    // with maxLines 2 allows 4 lines.
    val textLinesCount = text.split("\n").size * maxLines
    // Rebuilt on every recomposition, so each shrink written to fontSize reaches the next layout.
    val style = textStyle.copy(fontSize = AutoResizingText_0RjHWy0_lambda_38(fontSize))
    // Remembered with no keys, so it keeps capturing the first readyToDraw instance, which the
    // remember above keeps stable.
    val drawBlock = remember<ContentDrawScope.() -> Unit> {
        { AutoResizingText_0RjHWy0_lambda_48_lambda_45_lambda_44(readyToDraw, this) }
    }
    // Keyed on minFontSize, so a new minimum replaces the callback, while a changing text alone
    // keeps the old one.
    val onTextLayout = remember(minFontSize) {
        { result: TextLayoutResult ->
            AutoResizingText_0RjHWy0_lambda_48_lambda_47_lambda_46(minFontSize, fontSize, readyToDraw, result)
        }
    }
    // With softWrap off and Clip overflow, a line that is too long is cut rather than wrapped, so
    // it shows up as hasVisualOverflow and drives the shrinking.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().drawWithContent(drawBlock),
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = textLinesCount,
        onTextLayout = onTextLayout,
        style = style
    )
}
