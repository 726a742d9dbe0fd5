/*
 * Styling parsers that SolfaVisualTransformation.filter calls for each line, plus the shared
 * colours and marker pattern. Each parser pushes a SpanStyle, appends a piece of the line and pops
 * the style again, so the appended characters follow the line's own order. Control and lyric lines
 * pass their body to parseGenericContent, which splits it on slashes and hands each piece to
 * appendWithMarkers to highlight $ markers.
 */
@file:JvmName("SolfaVisualTransformationKt")

package mg.dot.pelvoro.solfa

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Copies text while wrapping each MarkerRegex match in the marker style. lastIndex tracks the end
 * of the previous match, so the plain gaps and the tail are appended unchanged. For "a${b}c" it
 * appends "a", then a styled "${b}", then "c".
 */
private fun appendWithMarkers(builder: AnnotatedString.Builder, text: String) {
    var lastIndex = 0
    for (match in MarkerRegex.findAll(text)) {
        builder.append(text.substring(lastIndex, match.range.first))
        builder.pushStyle(SpanStyle(color = ColorMarker, fontWeight = FontWeight.Bold))
        builder.append(match.value)
        builder.pop()
        lastIndex = match.range.last + 1
    }
    builder.append(text.substring(lastIndex))
}

internal fun parseMetadataLine(builder: AnnotatedString.Builder, line: String) {
    // With no colon, substringBefore returns the whole line as the prefix and nothing more is
    // appended.
    val prefix = line.substringBefore(":", line)
    val hasColon = line.contains(":")
    builder.pushStyle(SpanStyle(color = ColorPrefixA, fontWeight = FontWeight.Bold))
    builder.append(prefix)
    if (hasColon) builder.append(":")
    builder.pop()
    
    if (hasColon) {
        val content = line.substringAfter(":")
        val parts = content.split("|")
        parts.forEachIndexed { i, part ->
            val colonIndex = part.indexOf(':')
            if (colonIndex > 0) {
                val key = part.substring(0, colonIndex)
                val value = part.substring(colonIndex + 1)
                builder.pushStyle(SpanStyle(color = ColorPrefixB))
                builder.append("$key:")
                builder.pop()
                builder.pushStyle(SpanStyle(color = ColorValue))
                builder.append(value)
                builder.pop()
            } else {
                builder.append(part)
            }
            if (i < parts.size - 1) {
                builder.pushStyle(SpanStyle(color = ColorSeparator))
                builder.append("|")
                builder.pop()
            }
        }
    }
}

internal fun parseControlLine(builder: AnnotatedString.Builder, line: String) {
    // e.g. U0:z0:... or T0:zF:...
    // U0:/T0: get ColorPrefixA, an optional zX: tag gets ColorPrefixB
    val regex = Regex("""^([UT]0:)(z[0-9A-Z]:)?(.*)$""")
    val match = regex.find(line)
    if (match != null) {
        builder.pushStyle(SpanStyle(color = ColorPrefixA, fontWeight = FontWeight.Bold))
        builder.append(match.groupValues[1])
        builder.pop()
        if (match.groupValues[2].isNotEmpty()) {
            builder.pushStyle(SpanStyle(color = ColorPrefixB))
            builder.append(match.groupValues[2])
            builder.pop()
        }
        parseGenericContent(builder, match.groupValues[3])
    } else {
        builder.append(line)
    }
}

internal fun parseNoteLine(builder: AnnotatedString.Builder, line: String) {
    // N3: or N4:
    val prefix = line.take(3)
    builder.pushStyle(SpanStyle(color = ColorPrefixA, fontWeight = FontWeight.Bold))
    builder.append(prefix)
    builder.pop()
    
    val content = line.drop(3)
    var syllableIndex = 0
    var i = 0
    while (i < content.length) {
        val c = content[i]
        when {
            c == '#' -> {
                builder.pushStyle(SpanStyle(color = ColorSpecial))
                builder.append(c)
                builder.pop()
            }
            c == '/' -> {
                builder.pushStyle(SpanStyle(color = ColorSeparator, fontWeight = FontWeight.Bold))
                builder.append(c)
                builder.pop()
            }
            c.isDigit() -> {
                builder.pushStyle(SpanStyle(color = ColorDigit))
                builder.append(c)
                builder.pop()
            }
            "drmfsltr".contains(c.lowercaseChar()) -> {
                // Capture syllable character and its modifiers
                val start = i
                // Apostrophes and commas right after a syllable letter join that syllable. The
                // loop leaves i on the last modifier, so the shared i++ below moves past it.
                while (i + 1 < content.length && (content[i + 1] == '\'' || content[i + 1] == ',')) {
                    i++
                }
                val syllable = content.substring(start, i + 1)
                // Colours alternate by syllable count rather than by position: in "d'r", "d'" gets
                // ColorNoteOdd and "r" gets ColorNoteEven.
                val noteColor = if (syllableIndex % 2 == 0) ColorNoteOdd else ColorNoteEven
                builder.pushStyle(SpanStyle(color = noteColor))
                builder.append(syllable)
                builder.pop()
                syllableIndex++
            }
            else -> {
                builder.append(c)
            }
        }
        i++
    }
}

internal fun parseLyricLine(builder: AnnotatedString.Builder, line: String) {
    // YX: or EX:
    val prefix = line.take(3)
    builder.pushStyle(SpanStyle(color = ColorPrefixA))
    builder.append(prefix)
    builder.pop()
    parseGenericContent(builder, line.drop(3))
}

private fun parseGenericContent(builder: AnnotatedString.Builder, content: String) {
    // split drops the slashes, and the loop puts one back between neighbouring parts, so the
    // input's characters come out in order.
    val parts = content.split("/")
    parts.forEachIndexed { i, part ->
        appendWithMarkers(builder, part)
        if (i < parts.size - 1) {
            builder.pushStyle(SpanStyle(color = ColorSeparator))
            builder.append("/")
            builder.pop()
        }
    }
}

val ColorPrefixA = Color(0xFF6200EE)
val ColorPrefixB = Color(0xFF03DAC5)
val ColorSeparator = Color(0xFFB0A400)
val ColorNoteOdd = Color(0xFF2196F3)
val ColorNoteEven = Color(0xFFE91E63)
val ColorDigit = Color(0xFF4CAF50)
val ColorSpecial = Color(0xFFFF9800)
val ColorValue = Color(0xFF757575)
val ColorMarker = Color(0xFF795548)

/**
 * Matches either a ${...} group, ending at the first closing brace, or a $ followed by any one
 * character other than a space or a newline.
 */
val MarkerRegex = Regex("\\$\\{.*?\\}|\\$[^ \n]")
