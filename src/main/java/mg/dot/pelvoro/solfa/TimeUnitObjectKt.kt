/*
 * Renders one time unit of a solfa score as a tinted column. The column holds optional bar-line
 * separators and the transposed note text, with segments between '>' marks drawn as superscript.
 * The note text is built from tuo.noteAsMultiString(), passed through Transpose.transposeText, and
 * turned into labels in litany mode. Text's onTextLayout stores the layout in state, and a
 * drawBehind pass reads that state to map character indices to pixel positions for its underlines
 * and brackets. Before the first layout arrives, every position falls back to Rect.Zero; the state
 * change then triggers a redraw with real positions.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import unnamed.SharedScreenModel

/**
 * Draws a single time unit. The background colour depends on gridActive, abModeState, isInABrange
 * and tuo.num. The drawn text depends on tuo, transpositionInterval and the litany flag carried by
 * tuo.
 */
@Composable
fun TimeUnitComposable(
    tuo: TimeUnitObject,
    stanzaNumber: Int,
    gridActive: Boolean,
    isCurrentBlock: Boolean = false,
    parentFocusRequester: FocusRequester? = null,
    transpositionInterval: Int,
    hairpinRange: HairpinRange? = null,
    isInABrange: Boolean = false,
    abModeState: SharedScreenModel.ABModeState,
    noteStyle: TextStyle = MaterialTheme.typography.bodyLarge
) {
    // Alternate the background tint between even and odd time units
    val col = if (tuo.num % 2 == 0)
        // For example, num 4 picks the tertiary tint and num 3 picks the error tint, both at 5%
        // alpha so that neighbouring units differ only faintly.
        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f)
    else
        MaterialTheme.colorScheme.error.copy(alpha = 0.05f)

    // Read during composition because a CompositionLocal cannot be read inside the drawBehind
    // lambda, which uses it for its fallback character width.
    val currentDensity = LocalDensity.current

    // Every line the draw pass produces uses this single colour.
    val colorUnderline = MaterialTheme.colorScheme.onSecondary
    val baseColor = col
    // The branches are checked in order. An active grid wins over the A-B range unless the A point
    // is still awaited, and isInABrange only matters when that first case fails.
    val targetColor = when {
        gridActive && abModeState != SharedScreenModel.ABModeState.WAITING_FOR_A -> MaterialTheme.colorScheme.secondary
        isInABrange -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.25f)
        else -> baseColor
    }

    // Changing the target animates over 100 ms rather than jumping; the returned State is read by
    // the Column's background below.
    val animatedColor = animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(durationMillis = 100)
    )
    val focusRequesters = remember { List(4) { FocusRequester() } }

    val isLitany = tuo.isLitany()

    // Keyed on tuo and transpositionInterval, so transposition reruns only when one of them
    // changes. The previous unit's cumulative modulation is passed in so the chain stays
    // consistent, and a unit with no predecessor starts from 0.
    val rawText = remember(tuo, transpositionInterval) {
        val rawText = tuo.noteAsMultiString()
        // Get cumulative modulation from previous TUO in chain
        val initialMod = tuo.prevTUO?.cumulativeModulationInterval ?: 0
        Transpose.transposeText(rawText, transpositionInterval, initialMod)
    }

    // Split once per text change; the draw pass scans these transposed lines, before any litany
    // label conversion, for note pairs.
    val rawLines = remember(rawText) { rawText.lines() }

    // rawText is derived only from tuo and transpositionInterval, so these keys plus isLitany
    // cover every input of this value.
    val multiLineText = remember(tuo, transpositionInterval, isLitany) {
        if (isLitany) SolfaLabels.toLabels(rawText) else rawText
    }

    // Pre-calculate annotations to avoid re-scanning every recomposition
    val annotationsCache = remember(tuo, transpositionInterval) {
        // annotate() is called before annotations() is read. Both run only when tuo or
        // transpositionInterval changes, never inside the draw pass.
        tuo.annotate()
        tuo.annotations()
    }

    // The animated colour is read here, so the whole unit, separators included, shares the tint.
    Column(
        modifier = Modifier
            .background(animatedColor.value)
    ) {
        // IntrinsicSize.Min gives the row the text's height, which lets the fillMaxHeight bar
        // lines below stretch exactly that tall instead of collapsing or filling the parent.
        Row(
            modifier = Modifier
                .height(IntrinsicSize.Min)
        ) {
            // Bar separators: a single line for "|", a double line for "/"
            if (tuo.sep0 == "/" || tuo.sep0 == "|") {
                // "|" yields one 1 dp black line. "/" adds a 2 dp gap and a second line, and
                // either case ends with a 4 dp spacer before the text.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(Color.Black)
                )
                if (tuo.sep0 == "/") {
                    Box(modifier = Modifier.width(2.dp))
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(Color.Black)
                    )
                }
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                )
            }

            val line2String =
                if (tuo.mutableNoteVersion == -1)
                    "7"
                else ""

            // Holds the latest text layout. Because drawBehind reads this state, each new layout
            // set by onTextLayout schedules a redraw, and the value is null until the first layout
            // pass.
            var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        drawUnderlines(annotationsCache, tuo, currentDensity, rawLines, multiLineText, colorUnderline, textLayoutResult, isLitany)
                    }
            ) {
                // Cache the annotated string so it is only rebuilt when its inputs change
                val primary = MaterialTheme.colorScheme.primary
                // Each line is split on '>'. Even parts are appended as they are, and odd parts
                // become 10 sp superscript followed by a space, so "d>2>r" renders "d", a
                // superscript "2 ", then "r". The result is rebuilt only when the text or the
                // primary colour changes.
                val annotatedText = remember(multiLineText, primary) {
                    buildAnnotatedString {
                        val lines = multiLineText.lines()
                        lines.forEachIndexed { index, line ->
                            if (index > 0) append("\n")
                            val parts = line.split(">")
                            parts.forEachIndexed { i, part ->
                                if (i % 2 == 0) {
                                    append(part)
                                } else {
                                    withStyle(SpanStyle(fontSize = 10.sp, baselineShift = BaselineShift.Superscript)) {
                                        append("$part ")
                                    }
                                }
                            }
                        }
                    }
                }

                // Storing the layout here is what gives the draw pass real character boxes on the
                // frame after the first layout.
                Text(
                    text = annotatedText,
                    style = noteStyle,
                    onTextLayout = { textLayoutResult = it }
                )
            }
        }
    }
}

/**
 * One cell of the grid: the notes of [tuo] at the shared model's transposition, highlighted while
 * it is the playing cell ([gridActive]) and framed by a [borderThickness] px line while a hairpin
 * end is being picked ([tooltipShow]). [noteStyle] is the style the column width was measured with.
 */
@Composable
fun ColumnTUO(
    tuo: TimeUnitObject,
    borderThickness: Float,
    tooltipShow: Boolean,
    displayManager: SharedScreenModel,
    gridActive: Boolean,
    noteStyle: TextStyle,
    modifier: Modifier = Modifier,
) {
    val stanza by displayManager.stanza.collectAsState()
    val transpositionInterval by displayManager.transpToCInt.collectAsState()
    val abModeState by displayManager.abModeState.collectAsState()
    val frame = if (tooltipShow) {
        Modifier.border(with(LocalDensity.current) { borderThickness.toDp() }, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.4f))
    } else Modifier
    Box(modifier = modifier.then(frame)) {
        TimeUnitComposable(
            tuo = tuo,
            stanzaNumber = stanza,
            gridActive = gridActive,
            transpositionInterval = transpositionInterval,
            abModeState = abModeState,
            noteStyle = noteStyle
        )
    }
}

/**
 * Draws, for each annotated voice, the underlines described by its [UnderlineSpec]s, placed
 * on the matching line of [textLayoutResult].
 */
private fun DrawScope.drawUnderlines(
    annotationsCache: List<AnnotatedTUO>,
    tuo: TimeUnitObject,
    currentDensity: Density,
    rawLines: List<String>,
    multiLineText: String,
    colorUnderline: Color,
    textLayoutResult: TextLayoutResult?,
    isLitany: Boolean
) {
    annotationsCache.map { ta ->
        ta.underlineSpec.map { us ->
            var xStart = 0f
            // A ':' or '!' separator adds one character to the end offset. Each of them also has
            // its own left margin, which is applied only when the spec starts a new parenthesis.
            val separatorLength = if (listOf(":", "!").contains(tuo.sep0)) 1 else 0
            val leftMarginUnderlineDp = when (tuo.sep0) {
                "!" -> 8.dp
                ":" -> 3.dp
                else -> 0.dp
            }
            val leftMarginUnderline = with(currentDensity) { leftMarginUnderlineDp.toPx() }
            val rawLine = rawLines.getOrNull(ta.voiceNumber - 1) ?: ""

            // En mode litanie, les index du texte brut sont décalés des caractères ajoutés à l'affichage
            fun shifted(idx: Int): Int = if (isLitany) idx + SolfaLabels.extraChars(rawLine, idx) else idx

            val lineCount = textLayoutResult?.lineCount ?: 0
            val targetLineIndex = ta.voiceNumber - 1
            // Voices without a matching layout line draw nothing, and when the layout is null that
            // holds for every voice.
            if (targetLineIndex >= 0 && targetLineIndex < lineCount) {
                // A negative x leaves the start at 0, the left edge of the canvas. In the same
                // way, a negative y extends the line to the full canvas width.
                if (us.x > -1) {
                    val lineGlobalStartOffset = textLayoutResult?.getLineStart(ta.voiceNumber - 1) ?: 0
                    val globalStartIndex = minOf(lineGlobalStartOffset + shifted(us.x), textLayoutResult?.layoutInput?.text?.length ?: multiLineText.length)
                    xStart = textLayoutResult?.getCursorRect(globalStartIndex)?.left ?: 0f
                    if (us.isNewParen) {
                        xStart += leftMarginUnderline
                    }
                }
                var xEnd = size.width
                if (us.y > -1) {
                    val lineGlobalStartOffset = textLayoutResult?.getLineStart(ta.voiceNumber - 1) ?: 0
                    // The end offset is one past y plus the separator, clamped to the text length.
                    // For example, a line starting at offset 10 with y = 4 and a ':' separator is
                    // measured at offset 16.
                    val globalEndIndex = minOf(
                        lineGlobalStartOffset + shifted(us.y + separatorLength + 1),
                        textLayoutResult?.layoutInput?.text?.length ?: multiLineText.length
                    )
                    xEnd = textLayoutResult?.getCursorRect(globalEndIndex)?.right ?: size.width
                }
                val totalHeight = textLayoutResult?.size?.height ?: 0
                val nbNotes = multiLineText.count { it == '\n' } + 1
                // The y position is the bottom of the voice's band, assuming equal line heights:
                // with a height of 120 and three lines, voice 2 is drawn at y = 80.
                val yPos = ta.voiceNumber.toFloat() * totalHeight / nbNotes
                drawLine(colorUnderline, Offset(xStart, yPos), Offset(xEnd, yPos))
            }
        }
    }
}
