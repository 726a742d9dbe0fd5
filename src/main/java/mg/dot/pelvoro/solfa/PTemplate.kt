/*
 * PTemplate pairs a measure's text template with its positioned music markers. A cursor lets
 * callers take the markers one at a time with callNextMarker, and resetCalledMarker rewinds it for
 * another pass. markerToString renders the markers as spaced display text, and markerToList splits
 * that text back into tokens through the top-level parseMarkers.
 */
package mg.dot.pelvoro.solfa

/**
 * Model class
 * template: Original text template from string
 * markers: List of music markers, each with its offset and marker code
 * separatorAfter : Text separator after this measure token
 */
class PTemplate(val template: String, val separatorAfter: String, private val markers: List<PMarkers> = mutableListOf()) {
    /**
     * Cursor index into markers: callNextMarker advances it and resetCalledMarker puts it back to
     * 0.
     */
    var lastCalledMarker = 0
    fun resetCalledMarker() {
        lastCalledMarker = 0
    }

    fun hasMarker(marker: String): Boolean {
        return markers.any { it.code == marker }
    }

    /**
     * Hands each marker the offset of the marker after it as its boundary, or 0 for the last one.
     * With offsets [2, 5], the first call gives marker 0 with boundary 5, the second gives marker
     * 1 with boundary 0, and the third returns null.
     */
    fun callNextMarker(): PMarkers? {
        if (markers.count() <= lastCalledMarker) return null
        val boundaries = if (markers.count() > lastCalledMarker + 1) {
            markers[lastCalledMarker + 1].offset
        } else {
            0
        }
        val c = markers[lastCalledMarker]
        lastCalledMarker++
        c.changeBoundaries(boundaries)
        return c
    }

    /**
     * Each marker is preceded by as many spaces as its offset. Its code is unwrapped from
     * "${...}", with a one-letter prefix other than c dropped, and lone <, =, > or L become empty.
     * For example, offset 3 with "${c:G}" gives "   Do dia G".
     */
    fun markerToString(): String {
        if (markers.isEmpty()) return ""
        return markers.joinToString("") { order ->
            val space = if (order.offset <= 0) "" else " ".repeat(order.offset)
            val code = order.code
                .replace("^\\$\\{([abd-z]:)?(.*)\\}".toRegex(), "$2")
                .replace("\$Q", "𝄐")
                .replace("^[<=>]$".toRegex(), "")
                .replace("^L$".toRegex(), "")
                .replace("\$T", "")
                .replace("^c:(.*)".toRegex(), "Do dia $1")
            "$space$code"
        }
    }

    fun markerToList(): List<String> {
        if (markers.isEmpty()) return emptyList()

        // Re-parsing the rendered text drops the spacing and removes duplicate entries.
        return parseMarkers(markerToString())
    }

    /**
     * The last matching marker wins, and the key is one or two characters, so "${c:Bb}" returns
     * "Bb". The result is empty when no marker matches.
     */
    fun hasKeyChange(): String {
        var returnFun = ""
        for (marker in markers) {
            "^\\$\\{c:(..?)\\}".toRegex().find(marker.code)?.let {
                returnFun = it.groupValues[1]
            }
        }
        return returnFun
    }

}

fun parseMarkers(rawText: String): List<String> {
    val markersFound = mutableListOf<String>()
    if (rawText.isBlank()) return markersFound

    // Commas become spaces and DC/DS spellings are normalized, so "dc al coda" turns into
    // "D.C.alCoda" before any matching.
    var textToParse = rawText.trim()
        .replace(",", " ")
        .replace("\\b(DC)\\b".toRegex(RegexOption.IGNORE_CASE), "D.C.")
        .replace("\\b(DS)\\b".toRegex(RegexOption.IGNORE_CASE), "D.S.")
        .replace("(D\\.?C\\.?)\\s*(Fin)".toRegex(RegexOption.IGNORE_CASE), "D.C.Fin")
        .replace("(D\\.?S\\.?)\\s*(Fin)".toRegex(RegexOption.IGNORE_CASE), "D.S.Fin")
        .replace("(D\\.?C\\.?)\\s*(al\\s*Coda)".toRegex(RegexOption.IGNORE_CASE), "D.C.alCoda")
        .replace("(D\\.?S\\.?)\\s*(al\\s*Coda)".toRegex(RegexOption.IGNORE_CASE), "D.S.alCoda")

    // Longest first, so a marker wins over any shorter marker that is its prefix.
    val knownMarkers = getAllMarker().sortedByDescending { it.length }

    val regexTempo = "^(?:♩|P)\\s*[:=]\\s*(\\d+)".toRegex(RegexOption.IGNORE_CASE)
    val regexDoDia = "^(D(?:ô|o)?\\s*dia\\s*(?:C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B))".toRegex(RegexOption.IGNORE_CASE)
    val regexMeasure = "^\\d+\\s*/\\s*\\d+".toRegex()

    // Each pass consumes one token from the front, trying in order a tempo, a "Do dia" key, a time
    // signature like "3/4", a known marker, and finally a raw chunk.
    while (textToParse.isNotEmpty()) {
        textToParse = textToParse.trimStart()
        if (textToParse.isEmpty()) break

        val tempoMatch = regexTempo.find(textToParse)
        if (tempoMatch != null) {
            val bpmValue = tempoMatch.groupValues[1] // Ex: "70"
            // Tempo is normalized, so "P : 70" is stored as "♩=70".
            val cleanTempo = "♩=$bpmValue"
            markersFound.add(cleanTempo)
            textToParse = textToParse.substring(tempoMatch.value.length)
            continue
        }

        val doDiaMatch = regexDoDia.find(textToParse)
        if (doDiaMatch != null) {
            markersFound.add(doDiaMatch.value)
            textToParse = textToParse.substring(doDiaMatch.value.length)
            continue
        }

        val measureMatch = regexMeasure.find(textToParse)
        if (measureMatch != null) {
            markersFound.add(measureMatch.value)
            textToParse = textToParse.substring(measureMatch.value.length)
            continue
        }

        var isMarkerFound = false
        for (marker in knownMarkers) {
            if (textToParse.startsWith(marker, ignoreCase = true)) {
                val isWordCharEnd = marker.last().isLetterOrDigit()
                val indexAfterMarker = marker.length

                // A marker ending in a letter or digit is rejected when followed by a letter,
                // digit, ':' or '=', and the loop goes on to shorter markers.
                if (isWordCharEnd) {
                    if (indexAfterMarker < textToParse.length) {
                        val nextChar = textToParse[indexAfterMarker]
                        if (nextChar.isLetterOrDigit() || nextChar == ':' || nextChar == '=') {
                            continue
                        }
                    }
                }

                markersFound.add(marker)
                textToParse = textToParse.substring(marker.length)
                isMarkerFound = true
                break
            }
        }

        if (isMarkerFound) continue

        // The text is non-empty and starts with non-whitespace here, so the chunk has at least one
        // character and the loop always advances.
        val chunk = textToParse.takeWhile { !it.isWhitespace() }
        markersFound.add(chunk)
        textToParse = textToParse.substring(chunk.length)
    }

    // Repeated tokens are dropped, keeping the first occurrence.
    return markersFound.distinct()
}
