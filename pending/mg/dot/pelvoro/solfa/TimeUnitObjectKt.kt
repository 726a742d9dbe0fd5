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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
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
    gridColumnCount: Int,
    gridActive: Boolean,
    isCurrentBlock: Boolean = false,
    parentFocusRequester: FocusRequester? = null,
    transpositionInterval: Int,
    hairpinRange: HairpinRange? = null,
    isInABrange: Boolean = false,
    abModeState: SharedScreenModel.ABModeState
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

    val isLitany = tuo.isLitany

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
                        // This zoom factor only matters when no measured character width is
                        // available.
                        val zoomFactor = tuo.partMP?.parallelVoiceType?.zoomFactor ?: 1f
                        // Annotations are cached outside the draw pass
                        val annotations = annotationsCache
                        // searchFrom makes repeated annotations match successive occurrences. For
                        // annotations ["ab","ab"] in "ab xab", the first is found at 0, searchFrom
                        // becomes 1, and the second is found at 4.
                        var searchFrom = 0
                        val finalOffsetMap = mutableMapOf<Int, Offset>()

                        annotations.forEach { txt ->
                            var start = multiLineText.indexOf(txt, searchFrom)
                            // If no occurrence lies after the previous match, the search falls
                            // back to the first occurrence anywhere in the text; a string not
                            // present at all is skipped.
                            if (start == -1) start = multiLineText.indexOf(txt)
                            if (start != -1) {
                                searchFrom = start + 1
                                val end = start + txt.length
                                val startOffset = textLayoutResult?.getBoundingBox(start) ?: Rect.Zero
                                val endOffset = textLayoutResult?.getBoundingBox(end) ?: Rect.Zero
                                // Each annotation start is anchored at the bottom-left of its
                                // first character. The end is only recorded when it lies on a
                                // lower line (a larger top), and then it sits at x 0 on that
                                // line's bottom.
                                finalOffsetMap[start] = Offset(startOffset.left, startOffset.bottom)
                                if (endOffset.top > startOffset.top) finalOffsetMap[end] = Offset(0f, endOffset.bottom)
                            }
                        }

                        // Vertical 6th / 7th detection
                        val textCharWidthPx = textLayoutResult?.let { 
                            // Width is measured as the horizontal span of the box for character
                            // index 20. A non-positive span, or no layout yet, falls back to 16
                            // times the density times the zoom factor; with density 2 and zoom 1
                            // that gives 32 px.
                            val boundingBox = it.getBoundingBox(20)
                            val calculatedWidth = (boundingBox.bottomRight - boundingBox.topLeft).x
                            // Fallback: base char width * zoomFactor
                            if (calculatedWidth > 0f) calculatedWidth else (16f * currentDensity.density * zoomFactor)
                        } ?: (16f * currentDensity.density * zoomFactor)
                        // With a 32 px character, lineVFactor is 28.8 px. At density 2 that
                        // converts to 14.4 dp, and times 1.2 gives a 17.28 dp tick, about 34.56 px
                        // once toPx() is applied.
                        val lineVFactor = textCharWidthPx * 0.9f
                        val lineHairpinPx = lineVFactor.toDp() * 1.2f

                        // Each character whose uppercase form is a base note looks ahead 6 to 18
                        // characters on the same line. The first character found to be its
                        // transposition in headerKey gets a connecting line and tick marks.
                        rawLines.forEachIndexed { lineIndex, rawLine ->
                            var charIndex = 0
                            while (charIndex < rawLine.length) {
                                val out = rawLine[charIndex]
                                val upperOut = out.uppercaseChar()
                                val outDown = BaseNoteEnum.getBaseNoteEnum(upperOut)
                                if (outDown != null) {
                                    for (offset in 6..18) {
                                        // Stops the look-ahead at the end of the line, so pairs
                                        // never span two lines.
                                        if (charIndex + offset >= rawLine.length) break
                                        val inn = rawLine[charIndex + offset]
                                        val innDown = inn.lowercaseChar()
                                        // The later character is compared in lowercase and the
                                        // earlier one in uppercase, so the pair is matched
                                        // regardless of how each was typed.
                                        if (SolfaNoteEnum.isSolfaNoteEnumTranspositionOf(innDown, upperOut, headerKey)) {
                                            val startCharIndex = charIndex
                                            val endCharIndex = charIndex + offset
                                            
                                            val startWidth = textLayoutResult?.getBoundingBox(startCharIndex) ?: Rect.Zero
                                            val endWidth = textLayoutResult?.getBoundingBox(endCharIndex) ?: Rect.Zero
                                            
                                            // Annotation anchors recorded above take priority.
                                            // Otherwise the bottom-left of the character box is
                                            // used, which is (0, 0) while no layout exists.
                                            val startOffset = finalOffsetMap[startCharIndex] ?: startWidth.bottomLeft
                                            val endOffset = finalOffsetMap[endCharIndex] ?: endWidth.bottomLeft

                                            // The connecting line runs from the base note to its
                                            // matched transposition.
                                            drawLine(
                                                color = colorUnderline,
                                                start = startOffset,
                                                end = endOffset,
                                                strokeWidth = 2f
                                            )
                                            val yOffsetPx = startOffset.y
                                            val startXpx = startOffset.x
                                            val endXpx = endOffset.x

                                            val positionNeeded: Int
                                            var majorOrMinor: String? = null
                                            // The interval tests run in order and the first true
                                            // one wins. Its number is passed to itli.place, and
                                            // "6" or "7" decides which end gets the vertical tick.
                                            if (SolfaNoteEnum.isSolfaTranspositionMajor6th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 26; majorOrMinor = "6"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionMinor6th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 25; majorOrMinor = "6"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionMinor7th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 38; majorOrMinor = "7"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionMajor7th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 37; majorOrMinor = "7"
                                            } else if (SolfaNoteEnum.isSolfaTranspositionAugmented6th(innDown, upperOut, headerKey)) {
                                                positionNeeded = 72; majorOrMinor = "6"
                                            } else if (charIndex + 6 < rawLine.length) {
                                                positionNeeded = 72; majorOrMinor = "6"
                                            } else {
                                                positionNeeded = 0
                                            }

                                            // Only a look-ahead character of 'i' or 'l' selects a
                                            // specific ItLi entry. The index is twice the base
                                            // note's relative root in headerKey, so a relative
                                            // root of 3 selects entries[6]; every other character
                                            // uses ItLi.X0.
                                            val itli = if (innDown.uppercaseChar() in listOf('I', 'L')) {
                                                val canonicalRoot = rawLine[charIndex].uppercaseChar()
                                                val i = BaseNoteEnum.relativeRoot(canonicalRoot, headerKey) * 2
                                                ItLi.entries[i]
                                            } else {
                                                ItLi.X0
                                            }

                                            // The corrected placement feeds yOffsetLine, which
                                            // scales with lineNumberWithinStanza and the character
                                            // width.
                                            val currentPlaceCorrected = itli.place(positionNeeded)
                                            val yOffsetLine = lineNumberWithinStanza * textCharWidthPx * (currentPlaceCorrected.e.toFloat())

                                            if (majorOrMinor != null) {
                                                var lineHairpinPxAdjusted = lineHairpinPx
                                                // The tick is drawn from the start for "6" and from
                                                // the end for "7". With isTaille the length is
                                                // negated, so the tick points upward, since negative
                                                // y is up in Compose.
                                                if (itli != ItLi.X0) {
                                                    if (itli.isTaille) {
                                                        lineHairpinPxAdjusted = -lineHairpinPx
                                                    }
                                                    val majorOrMinorStartOffset = when (majorOrMinor) {
                                                        "6" -> startOffset
                                                        "7" -> endOffset
                                                        else -> startOffset
                                                    }
                                                    drawLine(
                                                        color = colorUnderline,
                                                        start = majorOrMinorStartOffset,
                                                        end = majorOrMinorStartOffset + Offset(0f, lineHairpinPxAdjusted.toPx()),
                                                        strokeWidth = 2f
                                                    )
                                                }
                                                // For "6" a second segment joins the start to the
                                                // tick's corner. With isTaille the endpoints are
                                                // swapped, so the segment spans the same upward
                                                // distance; with ItLi.X0 the length stays positive
                                                // and the segment hangs below the start.
                                                if (majorOrMinor == "6") {
                                                    // Return to reference line: Corner to Start
                                                    drawLine(
                                                        color = colorUnderline,
                                                        start = if (itli.isTaille) startOffset + Offset(0f, lineHairpinPxAdjusted.toPx()) else startOffset,
                                                        end = if (itli.isTaille) startOffset else startOffset + Offset(0f, lineHairpinPxAdjusted.toPx()),
                                                        strokeWidth = 2f
                                                    )
                                                }
                                            } else {
                                                val lineHairpinPxAdjusted = lineHairpinPx
                                                val endYOffset = if (itli == ItLi.X0) yOffsetPx else yOffsetPx + yOffsetLine

                                                drawLine(color = colorUnderline, start = Offset(startXpx, endYOffset), end = Offset(startXpx, endYOffset + lineHairpinPxAdjusted.toPx()), strokeWidth = 2f)
                                                drawLine(color = colorUnderline, start = Offset(endXpx, endYOffset), end = Offset(endXpx, endYOffset + lineHairpinPxAdjusted.toPx()), strokeWidth = 2f)
                                                drawLine(color = colorUnderline, start = Offset(startXpx, endYOffset + lineHairpinPxAdjusted.toPx()), end = Offset(endXpx, endYOffset + lineHairpinPxAdjusted.toPx()), strokeWidth = 2f)
                                            }
                                            
                                            // Skips to the matched character, and the increment
                                            // below moves past it. A base at index 2 matched at
                                            // offset 7 resumes scanning at 10, so the matched note
                                            // is never reused as a start.
                                            charIndex += offset
                                            break
                                        }
                                    }
                                }
                                charIndex++
                            }
                        }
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
                    style = MaterialTheme.typography.bodyLarge,
                    onTextLayout = { textLayoutResult = it }
                )
            }
        }
    }
}
