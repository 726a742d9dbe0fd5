/*
 * Shows a string at the largest font size that fits its box. It starts at maxFontSize and shrinks
 * through layout feedback: each layout that overflows the width or height lowers a remembered size
 * by 5 percent. That change triggers recomposition and another layout, so the loop runs until the
 * text fits or the next step would drop below minFontSize. The text is always centred and wraps
 * only when more than one line is allowed.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/*
* ---------------------------------------------------------
* AUTO-SHRINKING TEXT
* If the text gets too long, the font size is shrunk step by
* step until it fits or reaches the minimum size.
* ---------------------------------------------------------
*/
@Composable
fun AutoResizingText(
    text: String,
    modifier: Modifier = Modifier,
    maxFontSize: TextUnit = 24.sp,
    minFontSize: TextUnit = 10.sp,
    textStyle: TextStyle = LocalTextStyle.current,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    maxLines: Int = 1,
) {
    // The size survives recompositions, and writing it is what starts the next measuring pass.
    var resizedFontSize by remember { mutableStateOf(maxFontSize) }
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Overflow is judged against the constraints this box receives from its parent.
    BoxWithConstraints(modifier = modifier) {
        val onTextLayout = { textLayoutResult: TextLayoutResult ->
            if (textLayoutResult.didOverflowWidth || textLayoutResult.didOverflowHeight) {
                // Each step keeps 95 percent of the current size, for example 24.sp becomes
                // 22.8.sp, then 21.66.sp.
                val newSize = with(density) { (resizedFontSize.value * 0.95f).sp }
                // A step below the minimum is dropped, so with a 10.sp floor a size of 10.4.sp
                // stays, since 9.88.sp would be too small.
                if (newSize >= minFontSize) {
                    // The new size recomposes the Text, whose next layout calls this lambda again.
                    resizedFontSize = newSize
                }
            }
        }

        // Only size, style, weight and alignment replace the caller's textStyle, and every other
        // attribute carries over.
        val sharedStyle = textStyle.copy(
            fontSize = resizedFontSize,
            fontStyle = fontStyle,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center
        )

        /*
        * Measuring text: each layout that overflows shrinks the font size
        * a little until the text fits.
        */
        Text(
            text = text,
            style = sharedStyle,
            softWrap = maxLines > 1,
            maxLines = maxLines,
            onTextLayout = onTextLayout,
            modifier = Modifier.drawWithContent {
                drawContent()
            }
        )
    }
}

@Composable
private fun AutoResizingTextWithAllArgs(
    text: String,
    modifier: Modifier,
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
    textStyle: TextStyle,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    maxLines: Int
) {
    // Forwards every argument unchanged and in the same order.
    AutoResizingText(text, modifier, maxFontSize, minFontSize, textStyle, fontStyle, fontWeight, maxLines)
}
