/*
 * Colours solfa text for display in a Compose text field without changing the text being edited.
 * filter splits the text into lines and sends each line, by its prefix, to a helper parser that
 * appends styled text to one shared AnnotatedString.Builder. While doing so it records where every
 * original offset lands in the built text. That single array then serves both directions of the
 * OffsetMapping.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class SolfaVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Holds one slot per original offset plus one for the end position, so text of length n
        // needs n+1 entries. Each slot stores the matching offset in the built text.
        val mapping = IntArray(text.text.length + 1)
        var currentOriginalIndex = 0

        val builder = AnnotatedString.Builder()
        
        val lines = text.text.split("\n")
        val hasU0 = lines.any { it.startsWith("U0:") }
        val hasT0 = lines.any { it.startsWith("T0:") }

        lines.forEachIndexed { index, line ->
            val lineStartIndex = currentOriginalIndex
            val startLen = builder.length
            
            // Handle specific prefixes
            if (line.startsWith("M0:")) {
                parseMetadataLine(builder, line)
            } else if (line.startsWith("U0:") || line.startsWith("T0:")) {
                parseControlLine(builder, line)
            } else if (line.startsWith("N") && line.getOrNull(2) == ':') {
                parseNoteLine(builder, line)
            } else if (line.startsWith("Y") || line.startsWith("E")) {
                // A colon at index 2 or at index 3 both qualify, yet parseLyricLine always takes
                // exactly three characters as its prefix.
                if (line.getOrNull(2) == ':' || line.getOrNull(3) == ':') {
                    parseLyricLine(builder, line)
                } else {
                    builder.append(line)
                }
            } else {
                builder.append(line)
            }

            // Map ALL characters of the line content, spread proportionally
            // over the transformed length of the line.
            val lineTextLength = line.length
            val transformedLineLength = builder.length - startLen
            
            for (i in 0 until lineTextLength) {
                val transformedOffset = if (transformedLineLength == 0) {
                    startLen
                } else {
                    // Integer scaling keeps offsets nondecreasing. With 4 original and 8
                    // transformed characters, offsets 0..3 map to startLen+0, 2, 4, 6. When both
                    // lengths are equal, i*T/L is i, so each offset maps to itself.
                    startLen + (i * transformedLineLength / lineTextLength)
                }
                mapping[lineStartIndex + i] = transformedOffset
            }
            
            currentOriginalIndex += lineTextLength
            
            if (index < lines.size - 1) {
                // Map newline
                mapping[currentOriginalIndex] = builder.length
                builder.append("\n")
                currentOriginalIndex++
            }
        }
        // The end position maps to the end of the built text, so a cursor after the last character
        // stays there.
        mapping[text.text.length] = builder.length

        val transformedText = builder.toAnnotatedString()

        return TransformedText(
            transformedText,
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int =
                    (if (offset in mapping.indices) mapping[offset] else transformedText.length)
                        .coerceIn(0, transformedText.length)

                override fun transformedToOriginal(offset: Int): Int {
                    var bestOriginal = 0
                    // Finds the last original offset whose mapped position is at or before the
                    // given offset. The early break relies on mapping being nondecreasing, which
                    // the proportional fill and the newline entries keep.
                    for (i in mapping.indices) {
                        if (mapping[i] <= offset) bestOriginal = i
                        else break
                    }
                    return bestOriginal.coerceIn(0, text.text.length)
                }
            }
        )
    }
}
