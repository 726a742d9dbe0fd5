package mg.dot.pelvoro.pdf

import mg.dot.pelvoro.solfa.TimeUnitObject
import org.apache.pdfbox.pdmodel.font.PDType0Font

private fun buildStanzaText(
    tuoList  : List<TimeUnitObject>,
    sz       : Int
): List<String> {
    // First pass: collect the normal lyric and the secondary (DC) syllables of every TUO,
    // each with its TUO index
    val normalLyrics = mutableListOf<Pair<Int, String>>()  // (tuoIndex, normalText)
    val allDcLyrics  = mutableListOf<Pair<Int, String>>()  // (tuoIndex, dcText)
    tuoList.forEachIndexed { tuoIdx, tuo ->
        val syls   = tuo.getSingleSyllable(sz)
        // A TUO without syllables yields an empty lyric and adds nothing.
        val normal = syls.getOrElse(0) { "" }
        val dcPart = syls.drop(1).joinToString(" ") { it.trim() }
        if (normal.isNotEmpty()) normalLyrics += Pair(tuoIdx, normal)
        if (dcPart.isNotEmpty()) allDcLyrics += Pair(tuoIdx, dcPart)
        if (tuo.pTemplate.markerToString().contains("DC", ignoreCase = false)) {
        }
    }

    // Second pass: normal lyrics flow in TUO order; at each DC-marked beat, every DC lyric
    // collected up to that beat and not yet written is inserted in parentheses.
    val result  = StringBuilder()

    var dcIndex = 0  // pointer into allDcLyrics
    var inDcBlock = false

    tuoList.forEachIndexed { tuoIdx, tuo ->
        val syls      = tuo.getSingleSyllable(sz)
        val normal    = syls.getOrElse(0) { "" }.trim()
        val dcPart    = syls.drop(1).joinToString(" ") { it.trim() }

        // Output the normal lyric
        if (normal.isNotEmpty()) result.append(normal).append(" ")

        if (dcPart.isNotEmpty()) {
        }

        val marker = tuo.pTemplate.markerToString()
        if (marker.contains("DC", ignoreCase = false) && allDcLyrics.isNotEmpty()) {
            // Output DC in parentheses
            result.append("(")
            // DC syllables are emitted at most once: dcIndex only moves forward, so a later DC
            // marker picks up only syllables from beats after the previous marker.
            while (dcIndex < allDcLyrics.size
                && allDcLyrics[dcIndex].first <= tuoIdx) {
                result.append(allDcLyrics[dcIndex].second).append(" ")
                dcIndex++
            }
            result.append(") ")
            inDcBlock = false
        }
    }

    // All stanza text is returned as a single line; wrapping happens later.
    return listOf(result.toString().trim())
}

// Wraps a single line at maxW points — splits at word boundaries.
// Words are kept intact (never split mid-syllable).
private fun wrapLine(
    textFont  : PDType0Font,
    textSize  : Float,
    line      : String,
    maxW      : Float
): List<String> {
    // A blank line is returned unchanged, so empty lines keep their vertical slot.
    if (line.isBlank()) return listOf(line)

    // A string the font cannot measure counts as zero width, so it always fits.
    fun width(s: String): Float = try {
        // Font widths are in thousandths of the text size: 2500 units at 12 points is 30 points.
        textFont.getStringWidth(sanitize(s)) / 1000f * textSize
    } catch (_: Exception) { 0f }

    // Already fits on one line
    if (width(line) <= maxW) return listOf(line)

    // Split into words, keeping trailing spaces attached to each word
    val words = mutableListOf<String>()
    val m = java.util.regex.Pattern.compile("""\S+\s*""").matcher(line)
    while (m.find()) words += m.group()

    // Greedily fill lines up to maxW
    val lines   = mutableListOf<String>()
    var current = ""
    for (word in words) {
        val candidate = current + word
        // An empty current line always takes the word, so a word wider than maxW still gets its
        // own line instead of looping or being dropped.
        if (width(candidate) <= maxW || current.isEmpty()) {
            current = candidate
        } else {
            // Trailing spaces are trimmed from finished lines; the last line is added as is.
            lines += current.replace(Regex("""\s+$"""), "")
            current = word
        }
    }
    if (current.isNotEmpty()) lines += current
    return lines
}

// Returns the length of the longest (natural width) line in the given list.
private fun naturalWidth(textFont: PDType0Font, textSize: Float, lines: List<String>): Float =
    lines.maxOfOrNull { l ->
        try { textFont.getStringWidth(sanitize(l)) / 1000f * textSize } catch (_: Exception) { 0f }
    } ?: 0f

// Height of one stanza block: one extra line, its wrapped lines and the trailing gap.
private fun stanzaHeight(
    lineH        : Float,
    stanzaGapY   : Float,
    wrappedLines : List<String>
) = lineH + wrappedLines.size * lineH + stanzaGapY

private fun fitsInOnePage(
    usableWidth    : Float,
    allStanzaRaw   : List<Pair<Int, List<String>>>,
    textFont       : PDType0Font,
    textSize       : Float,
    lineH          : Float,
    stanzaGapY     : Float,
    availH         : Float,
    nCols          : Int
): Boolean {
    // Each column gets an equal share of the width; the 10-point margin is subtracted before
    // wrapping, e.g. 500 wide over 2 columns wraps at 240.
    val cW = usableWidth / nCols
    // Wrap all lines first
    val wrapped = allStanzaRaw.map { (sz, lines) ->
        sz to lines.flatMap { wrapLine(textFont, textSize, it, cW - 10f) }
    }
    val colHeights = FloatArray(nCols) { 0f }
    wrapped.forEachIndexed { idx, (_, wLines) ->
        val col = idx % nCols  // approximate column assignment
        colHeights[col] += stanzaHeight(lineH, stanzaGapY, wLines)
    }
    return colHeights.all { it <= availH }
}
