/*
 * Mutable values live in Compose State objects owned by the caller and are reached only through
 * small read and write wrappers, so each write recomposes whatever reads that state. The chord row
 * item depends on this loop: its layout callback lowers a shared font size, then the Text
 * recomposes at the new size and is measured again. The arc helper draws into any DrawScope that
 * calls it and sizes itself from that scope's width.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// Small text and drawing helpers of the TimeUnitObject screen: grid item content, grid text
// measurement, separator text, chord row font sizing and the header underline arc.

@Composable
private fun GridItemContent(content: @Composable () -> Unit) {
  content()
}

// Replaces every token by a single space.
private fun toSpace(it: String): CharSequence = " "

private fun readTextWidth(textWidth: MutableState<Dp>) = textWidth.value

private fun writeTextWidth(textWidth: MutableState<Dp>, value: Dp) {
    textWidth.value = value
}

private fun onTextMeasured(
  density: Density, textWidth: MutableState<Dp>, noteWidth: Dp, txtLayoutRes: TextLayoutResult
) {
  // The measured width comes in pixels and is turned into Dp through the given density before it
  // is stored, so readTextWidth returns a density-independent value.
  writeTextWidth(textWidth, with(density) { txtLayoutRes.size.width.toDp() })
}

private fun readAppliedInterval(appliedInterval: State<Int>) = appliedInterval.value

private fun readCurrentFontSize(currentFontSize: MutableState<TextUnit>) = currentFontSize.value

private fun writeCurrentFontSize(currentFontSize: MutableState<TextUnit>, size: TextUnit) {
  currentFontSize.value = size
}

@Composable
private fun RowScope.TuoChordRowItemContent(
  toggleWithDegreeAndChord: Boolean,
  chordName: String?, degreeName: String?,
  currentFontSize: MutableState<TextUnit>,
  minFontSize: TextUnit
) {
  BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
    // True shows the chord name and false the degree name; a null name becomes empty text.
    val textToDisplay = if (toggleWithDegreeAndChord) chordName ?: "" else degreeName ?: ""
    // Chords use a darkened secondary color
    val textColor = if (!toggleWithDegreeAndChord) {
      MaterialTheme.colorScheme.primary
    } else {
      // Each RGB channel is scaled by 0.4 and alpha is kept, so a channel of 1.0 becomes 0.4.
      MaterialTheme.colorScheme.secondary.copy(
        red = MaterialTheme.colorScheme.secondary.red * 0.4f,
        green = MaterialTheme.colorScheme.secondary.green * 0.4f,
        blue = MaterialTheme.colorScheme.secondary.blue * 0.4f
      )
    }
    val style = TextStyle(
      color = textColor,
      fontSize = readCurrentFontSize(currentFontSize),
      fontWeight = FontWeight.Bold
    )
    Text(
      text = textToDisplay, style = style,
      overflow = TextOverflow.Visible, softWrap = false,
      maxLines = 1,
      onTextLayout = { textLayoutResult ->
        // Shrink the font until the text fits, down to the minimum size
        if (textLayoutResult.hasVisualOverflow) {
          val currentSize = readCurrentFontSize(currentFontSize)
          if (currentSize > minFontSize) {
            writeCurrentFontSize(currentFontSize, (currentSize.value * 0.9f).coerceAtLeast(minFontSize.value).sp)
          }
        }
      })
  }
}
