/*
 * Finds, inside a composition, the widest rendered note line across a list of time unit objects.
 * Each object's notes are transposed, turned into labels for litanies, styled by
 * parseNoteToAnnotatedString and measured. The largest width plus padding is returned with a ready
 * flag, which stays false until the launched effect finishes.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.yield

// Measures the widest note line of the time unit objects and exposes the result with a ready flag.
@Composable
fun bestTUOWidth(
    items: List<TimeUnitObject>,
    stanzaNumber: Int = 1,
    transpositionInterval: Int = 0,
    noteStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    reducedLyricStyle: TextStyle = MaterialTheme.typography.labelLarge
): TUOWidthMeasure {
    val textMeasurer = rememberTextMeasurer()
    val density      = androidx.compose.ui.platform.LocalDensity.current
    // Reset whenever the items, the note style or the transposition change.
    var maxWidth by remember(items, noteStyle, transpositionInterval) { mutableStateOf(0.dp) }
    var isReady  by remember(items, noteStyle, transpositionInterval) { mutableStateOf(false) }
    LaunchedEffect(items, noteStyle, transpositionInterval) {
        // Reset before measuring so isReady accurately reflects this pass only.
        isReady = false
        // Cache measured pixel widths by text so repeated lines are measured only once.
        val widthCache = HashMap<String, Int>()
        var maxPx = 0
        items.forEachIndexed { index, tuo ->
            val modSymbol = tuo.prevTUO?.cumulativeModulationInterval ?: 0

            // The previous object's cumulative modulation is added to the transposition, so a key
            // change carried from earlier shifts this object too. The first item has no previous
            // object and uses 0.
            val rawNotes = Transpose.transposeText(tuo.noteAsMultiString(), transpositionInterval, modSymbol)
            val displayNotes = if (tuo.isLitany()) SolfaLabels.toLabels(rawNotes) else rawNotes

            displayNotes.lines().forEach { line ->
                val px = widthCache.getOrPut(line) {
                    textMeasurer.measure(
                        parseNoteToAnnotatedString(line), noteStyle,
                        softWrap = false, maxLines = 1
                    ).size.width
                }
                if (px > maxPx) maxPx = px
            }
            // Yield periodically so long lists don't hold the thread.
            if (index % 8 == 7) yield()
        }
        // The 5.dp margin is added after converting pixels to dp, so an empty list still yields
        // 5.dp.
        maxWidth = with(density) { maxPx.toDp() } + 5.dp
        isReady = true
    }
    // The first composition gets 0.dp and false; the effect's later state writes cause a
    // recomposition that returns the measured value.
    return TUOWidthMeasure(maxWidth, isReady)
}
fun parseNoteToAnnotatedString(
    rawNote: String,
    superscriptStyle: SpanStyle = SpanStyle(fontSize = 10.sp,
        baselineShift = BaselineShift.Superscript)
): AnnotatedString {
    return buildAnnotatedString {
        // Segments at odd indexes after splitting on ">" become superscript with a trailing space.
        // For example, "a>b>c" gives plain "a", superscript "b " and plain "c".
        rawNote.split(">").forEachIndexed { index, part ->
            if (index % 2 == 1) {
                withStyle(superscriptStyle){
                    append(part + " ")
                }
            } else {
                append(part)
            }
        }
    }
}
