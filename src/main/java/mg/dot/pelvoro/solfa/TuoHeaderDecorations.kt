/*
 * Draws a time unit's header decorations as layers that fill the same area: an optional underline
 * for a triolet, a hairpin when the unit's block number is a key in hairpinByEndBlock, and a row
 * of marker labels. Each label's font and size is picked from its text before it is drawn.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the header decorations for a time unit: the triolet mark, the hairpin for the block
// that ends a hairpin, and the row of marker labels with their fonts.
// Members used here, declared elsewhere in this file:
//   musicForPtSerifBIRegex, musicForEmmentRegex (SolfaColorsAndRegexes.kt)
//   drawUnderlineArc, drawHairpinMarks (below)
@Composable
internal fun TuoHeaderDecorations(
    tuo: TimeUnitObject,
    colorUnderline: Color,
    yHeight: Float,
    hairpinByEndBlock: Map<Int, HairpinRange>,
    ptSerifBoldItalic: FontFamily,
    emmentaler: FontFamily,
    ptSerif: FontFamily,
    fontStyle: FontStyle
) {
    // The underline is drawn only for triolets, at height yHeight, across a canvas that fills the
    // whole parent.
    if (tuo.isTriolet()) {
        Canvas(modifier = Modifier.fillMaxSize(),
            onDraw = { drawUnderlineArc(colorUnderline, yHeight) })
    }

    // --- Hairpin decoration ---
    hairpinByEndBlock[tuo.numBlock]?.let { hairpinRange ->
        Canvas(modifier = Modifier.fillMaxSize(),
            onDraw = { drawHairpinMarks(hairpinRange, tuo, yHeight, colorUnderline) })
    }

    // The reset on pTemplate runs before markerToList on each composition, so the list is always
    // read after the reset.
    tuo.pTemplate.resetCalledMarker()

    val markerList = tuo.pTemplate.markerToList()

    // An unbounded wrapContentSize lets the row measure wider than its parent, so a long run of
    // labels is not squeezed.
    Row(
        modifier = Modifier.wrapContentSize(Alignment.CenterStart, true),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each marker gets its own Column holding its label and, except after the last one, a 2 dp
        // gap.
        markerList.forEachIndexed { i, m ->
            Column {

                // Starts from the titleMedium size; only Emmentaler markings are enlarged.
                var markerFontSize = MaterialTheme.typography.titleMedium.fontSize.value
                var markerFontFamily: FontFamily = FontFamily.Default
                // The PT Serif bold italic pattern is checked first, so a marker that also matches
                // the dynamics pattern keeps that font.
                if (m.matches(musicForPtSerifBIRegex)) {
                    markerFontSize = MaterialTheme.typography.titleMedium.fontSize.value
                    markerFontFamily = ptSerifBoldItalic
                } else if (m.contains(musicForEmmentRegex)) {
                    // The dynamics pattern is anchored and ignores case, so "MF" or "sfz"
                    // qualifies but "mfx" does not; with a 16 sp titleMedium this gives 27 sp.
                    markerFontSize = MaterialTheme.typography.titleMedium.fontSize.value + 11
                    markerFontFamily = emmentaler
                }
                else {
                    // Every other marker uses ptSerif, so the Default family set above is always
                    // replaced.
                    markerFontFamily = ptSerif
                }

                // softWrap off and a single line keep each label on one line.
                Text(
                    text = "$m",
                    modifier = Modifier.wrapContentSize(Alignment.CenterStart, true),
                    fontWeight = FontWeight.Bold,
                    fontStyle = fontStyle,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = MaterialTheme.colorScheme.onSecondary,
                        fontSize = markerFontSize.sp,
                        fontFamily = markerFontFamily
                    ),
                )
                // The marker's position is compared with the list's last index to decide whether to
                // add the gap.
                if (i != markerList.lastIndex)
                    Spacer(Modifier.width(2.dp))
            }
        }
    }
}

/**
 * Dessine un hairpin (< ou >) : deux traits qui convergent vers un même point.
 */
fun DrawScope.drawHairpinMarks(
    hairpinRange: HairpinRange,
    tuo: TimeUnitObject,
    yHeight: Float,
    colorUnderline: Color
) {

    val wDP = size.width

    // For '>' the open end sits (numBlock - startBlock) widths to the left and the point is at
    // this cell's centre; other symbols swap the ends. Example: width 40, numBlock 5, startBlock 3
    // gives startX -80 and endX 20.
    val startX = when(hairpinRange.symbol) {
        '>' -> -wDP * ((tuo.numBlock) - hairpinRange.startBlock)
        else -> wDP / 2
    }

    val endX = when(hairpinRange.symbol) {
        '>' -> wDP / 2
        else -> -wDP * (tuo.numBlock - hairpinRange.startBlock)
    }

    val pctHairpinAboveSyl = 0.3F
    val pctAloneHairpinHeight = 1 - pctHairpinAboveSyl
    // With yHeight 100 the open end spans -30 to 40 and the point is at 5, halfway between them.
    val yHairpinStart = 0f + (-yHeight) * pctHairpinAboveSyl
    val yHairpinEnd = (yHeight * pctAloneHairpinHeight) / 2 + (-yHeight) * pctHairpinAboveSyl
    val yHairpinTowardEnd = yHeight * pctAloneHairpinHeight + (-yHeight) * pctHairpinAboveSyl

    drawLine(
        color = colorUnderline,
        start = Offset(startX, yHairpinStart),
        end = Offset(endX, yHairpinEnd),
        strokeWidth = 0.5f
    )
    // Both strokes end at the same (endX, yHairpinEnd) point, which forms the tip of the hairpin.
    drawLine(
        color = colorUnderline,
        start = Offset(startX, yHairpinTowardEnd),
        end = Offset(endX, yHairpinEnd),
        strokeWidth = 0.5f
    )
}

private fun DrawScope.drawUnderlineArc(
  colorUnderline: Color,
  yHeight: Float
) = drawArc(
  color = colorUnderline, startAngle = 200f, sweepAngle = 140f, useCenter = false,
  topLeft = Offset(size.width * 0.05f, -yHeight * 0.1f),
  size = Size(size.width * 0.65f, yHeight),
  style = Stroke(width = 2f)
)
