/*
 * Turns a line of compact duration codes into a punctuated rhythm string, counting time in units
 * where four make one beat. parsed() may read a starting offset. parseUStage1 then expands repeat
 * blocks, walks the characters and hands each duration chunk to parseUStage2, which appends a note
 * with punctuation fitting its beat position. parseUStage3 tidies the result. None of this state
 * is reset, so a second parsed() call appends to the first result.
 */
package mg.dot.pelvoro.solfa

@Suppress("NAME_SHADOWING")
class ParseULine(var line: String, var measure: Int) {

    /**
     * Current position in units; cursorX % 4 is the offset inside the beat and picks the
     * punctuation variant.
     */
    private var cursorX = 0
    /**
     * Unit position where the current measure began; separatorAt counts beats from here, and an m:
     * comment moves it.
     */
    private var measureOrigin = 0
    var parsedString = ""
    private var afterDollar = false
    private var inComment = false
    /**
     * Marker for the next note: 'D' starts a note, 'z' replaces it for the following character's
     * chunks, '-' continues a note across chunks.
     */
    private var charX = ' '

    companion object {
        /**
         * Four variants per chunk size, indexed by cursorX % 4; e.g. '2' at offset 2 gives ':'
         * because it ends on the beat.
         */
        val mapXLate: Map<Char, List<String>> = mutableMapOf(
            '1' to listOf(",", ".", ",", ":"),
            '2' to listOf(".", ".-,", ":", ":-,"),
            '3' to listOf(".-,", ".-:", ":-,", ":-."),
            '4' to listOf(":", ".-;-,", ":-.", ":-.-,"),
            'y' to listOf(".,D:", ".-,:D,", ":,D.", ":-,.D,"),
            't' to listOf("DD", "DD", "DD", "DD")
        )
        /**
         * Shared by all instances and set only by a line with the z prefix, so otherwise it keeps
         * the last such value.
         */
        var blankDuration = 0
    }

    private fun separatorAt(position : Int) : Char {
        // Beat index within the measure; e.g. measure 4, origin 0: position 8 gives beat 2, shown
        // as '!', and position 16 gives beat 0, a bar '|'.
        val bar = ((position - measureOrigin) / 4) % measure
        var replacement = ':'
        when {
            ((bar == 2) && (measure == 4)) -> replacement = '!'
            ((bar == 3) && (listOf(6,9,12).contains(measure))) -> replacement = '!'
            ((listOf(6,9).contains(bar)) && (listOf(9,12).contains(measure))) -> replacement = '!'
        }
        if (bar == 0) replacement = '|'
        return replacement
    }

    fun parsed() : String {
        var matchResult = Regex("^z(.):(.+)$").find(line)
        if (matchResult != null) {
            val (c) = matchResult.destructured
            // Offset digit: '0'..'9' give 0..9, 'A'..'Z' give 10..35, anything else 0.
            cursorX = when(c[0]) {
                in 'A'..'Z' -> c[0].code - 65 + 10
                in '0'..'9' -> c[0].digitToInt()
                else -> 0
            }
            blankDuration = cursorX
            val (_, line1) = matchResult.destructured
            line = line1
            parsedString = separatorAt(cursorX).toString()
        }
        parseUStage1()
        parseUStage3()
        return parsedString
    }

    private fun parseUStage1() {
        var actualComment = ""
        // Repeat blocks are expanded before reading, e.g. ${x3}ab${x0} becomes ababab.
        Regex("""\$\{x([1-9]\d*)\}(.*?)\$\{x0\}""").replace(line) {
            val (nbIteration, iterable) = it.destructured
            iterable.repeat(nbIteration.toInt())
        }.toCharArray().forEach {
            if (inComment) {
                parsedString += it
                if (it == '}') {
                    inComment = false
                    // A closed comment m:N with N above zero sets N beats per measure, counted
                    // from the current cursor.
                    val matchMeasure = Regex("^m:(\\d+)(/.*)?").find(actualComment)
                    if (matchMeasure != null) {
                        val (newMeasure) = matchMeasure.destructured
                        if (newMeasure.toInt() > 0) {
                            measure = newMeasure.toInt()
                            measureOrigin = cursorX
                        }
                    }
                    actualComment = ""
                } else {
                    actualComment += it
                }
            } else {
                if (afterDollar) {
                    if (it == '{') inComment = true
                    afterDollar = false
                    parsedString += it
                } else {
                    // A pending 'z' survives into the next character; any other marker resets to
                    // 'D'.
                    if (charX != 'z') charX = 'D'
                    when (it) {
                        in '0'..'9', in 'A'..'Z' -> {
                            var itNum = (it.code - 65 + 10)
                            if (it.code < 65) itNum = it.digitToInt()
                            // Split into whole beats plus a remainder; e.g. 'A' is 10, so two '4'
                            // chunks then a '2'.
                            val count4 = itNum / 4
                            val itReste = itNum % 4
                            if (count4 > 0) for (i in 0 until count4) parseUStage2('4')
                            if (itReste > 0) parseUStage2(itReste.digitToChar())
                        }
                        't' -> parseUStage2(it)
                        '$' -> {
                            // The character after '$' is copied verbatim; a '{' there opens a
                            // comment running to '}'.
                            afterDollar = !afterDollar
                            parsedString += '$'

                        }
                        'z','-' -> charX = it
                        'y' -> {
                            // Emitted as durations 2, 1, 1, with the middle unit under 'z'.
                            parseUStage2('2')
                            charX = 'z'
                            parseUStage2('1')
                            charX = 'D'
                            parseUStage2('1')
                        }
                        '(',')','/' -> parsedString += it
                    }
                    if (it != 'z') charX = '-'
                }
            }
        }
    }

    private fun parseUStage2(codeChar : Char) {
        var parsedChar : String
        val indexByFour = cursorX % 4
        parsedChar = mapXLate[codeChar]!![indexByFour]
        if (charX == 'z') {
            // Under 'z' a lone '.' becomes 'z.' and dashes become 'z'.
            parsedChar = if (parsedChar == ".") "z." else parsedChar.replace('-',charX)
        }
        // 't' always takes a full beat of 4 units and emits a fixed $TDD: token.
        if (codeChar != 't') cursorX += codeChar.toString().toInt() else {
            parsedChar = "$" + "TDD:"
            cursorX += 4
        }
        if (parsedChar.contains(':')) {
            // Find a separator for position cursorX
            val replacement = separatorAt(cursorX)
            // Colons mark beat boundaries, so they take the separator for the position after the
            // chunk.
            if (replacement != ':') parsedChar = parsedChar.replace(':', replacement)
        }
        var noteChar = 'D'
        if (listOf('z','-').contains(charX)) noteChar = charX
        parsedString += noteChar.toString() + parsedChar
        if (charX != 'z') charX = '-'
    }

    private fun parseUStage3() {
        // Works on a local copy and writes back only at the end: drops dangling dashes and commas
        // or dots before separators, moves ')' ahead of a separator, removes separators touching
        // '/', and drops 'z' or '0' before a separator.
        var parsedString = parsedString.replace("-,-", "-")
        parsedString = Regex("""([:!|])-,-([:!|])""").replace(parsedString, "$1-$2")
        parsedString = Regex("""([:!|])-\.-([:!|])""").replace(parsedString, "$1-$2")
        parsedString = Regex(""",-([:!|])""").replace(parsedString, "$1")
        parsedString = Regex("""(?<!D)\.-([:!|])""").replace(parsedString, "$1")
        parsedString = Regex("""[\.,]([:!|])""").replace(parsedString, "$1")
        parsedString = Regex("""([:!|])\)/""").replace(parsedString, ")$1/")
        parsedString = Regex("""[:!|]/""").replace(parsedString, "/")
        parsedString = Regex("""/[:!|]""").replace(parsedString, "/")
        this.parsedString = Regex("""[z0]([:!|])""").replace(parsedString, "$1")
    }

}
