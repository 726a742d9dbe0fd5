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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Dynamic markings such as "mf", "pp", "sfz" are drawn with the Emmentaler music font.
private val musicForEmmentRegex = Regex("^(?:[mfp]+|sfz|sf|fz|rfz)$", RegexOption.IGNORE_CASE)

// Draws the header decorations for a time unit: the triolet mark, the hairpin for the block
// that ends a hairpin, and the row of marker labels with their fonts.
// Members used here, declared elsewhere in this file:
//   private val musicForPtSerifBIRegex: Regex
//   private fun drawUnderline(colorUnderline: Color, yHeight: Float, drawScope: DrawScope): Unit
//   private fun drawHairpin(hairpinRange: HairpinRange, tuo: TimeUnitObject, yHeight: Float, colorUnderline: Color, drawScope: DrawScope): Unit
@Composable
private fun TuoHeaderDecorations(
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
            onDraw = { drawUnderline(colorUnderline, yHeight, this) })
    }

    // --- Hairpin decoration ---
    hairpinByEndBlock[tuo.numBlock]?.let { hairpinRange ->
        Canvas(modifier = Modifier.fillMaxSize(),
            onDraw = { drawHairpin(hairpinRange, tuo, yHeight, colorUnderline, this) })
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
        markerList.forEach { m ->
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
                // The marker is compared by value with the list's last entry to decide whether to
                // add the gap.
                if (m != markerList.last())
                    Spacer(Modifier.width(2.dp))
            }
        }
    }
}
