/*
 * Turns solfa note lines into template-aligned note strings and sends each input line to a loader
 * chosen by its first letter. parseOneLine splits a trimmed line into a one-letter key, a numeric
 * index and a body. Note lines ("N") are only queued in unparsedNote, while the other keys load at
 * once. preloadN handles one queued voice line: it records \m marker offsets in voiceMarkers,
 * expands repetitions and # anchors into octave marks, and fills each note slot of templateString.
 * rearrangeNote then settles the bracket and comma order before the result goes to loadN, so
 * templateString must be set before preloadN runs.
 */
package mg.dot.pelvoro.solfa

class Solfa {

    companion object {
        /**
         * A closing bracket followed by digits; "$2$1" moves the digits in front of it, so ")12"
         * becomes "12)".
         */
        private val REGEX_SHIFT_PAREN_UPWARD = Regex("""(\)|\])(\d+)""")
        /**
         * Digits in front of an opening bracket move behind it, so "3(" becomes "(3".
         */
        private val REGEX_SHIFT_PAREN_DOWNWARD = Regex("""(\d+)(\(|\[)""")
        private val REGEX_COLLAPSE_PARENS_OPEN = Regex("""((\()+)""")
        private val REGEX_COLLAPSE_PARENS_CLOSE = Regex("""((\))+)""")
        /**
         * A bracket around a single number is dropped, so "(5)" becomes "5".
         */
        private val REGEX_SINGLETON_PAREN = Regex("""\((\d+)\)""")
        /**
         * A comma followed by "(" or by digits is swapped behind them, so ",12" becomes "12," and
         * ",(" becomes "(,".
         */
        private val REGEX_SHIFT_COMMA_UPWARD = Regex("""(,)((?:(?!\d)\()|(\d+))""")
        private val REGEX_TEMPLATE_COMMENT = Regex("""(\/\*.*?\*\/|\/.*$)""")
        /**
         * A note letter followed by one or two digits; collapseRepetition rewrites each match.
         */
        private val REGEX_REPETITION = Regex("""([dDrRmMfFsSlLtT])(\d\d?)""")
        private val REGEX_PAREN_RECURSIVE = Regex("""(\([^\)]+)(\d\d?)""")
        private val REGEX_VOICE_MARKER = Regex("""\\m([1234])""")
        private val REGEX_SPLIT_BRACE = Regex("""\{[^\}]+\}""")
        /**
         * The lookbehind requires a backslash, '#', comma, apostrophe or lowercase solfa letter
         * before one of s, l, h or d followed by a colon.
         */
        private val REGEX_NOTE_W_OCT = Regex("""(?<=[\\#,'drmfslt])([slhd]):""")
        /**
         * Strips the leading note letter of an anchor, leaving only its octave marks, so "s'"
         * becomes "'".
         */
        private val REGEX_ANCHOR_SUFFIX = Regex("""^[drmfslt]""")
        private val REGEX_BRACES_CONTENT = Regex("""\{([^\}]+)\}""")
    }

    /**
     * Each entry is the voice digit followed by the line body, waiting for preloadN.
     */
    private val unparsedNote: MutableList<String> = mutableListOf()
    private var templateString: String = ""

    private fun expandNotes(text: String): String {
        return REGEX_NOTE_W_OCT.replace(text) { match -> expandNoteMatch(match) }
    }

    /**
     * Applies the rewrite list and recurses on its own output until a pass changes nothing.
     * infiniteIter counts the recursion depth.
     */
    private fun rearrangeNote(noteString: String, infiniteIter: Int = 0): String {
        var result = noteString

        // Application of the change list (Note: order is preserved)
        // The recursive matches first
        result = REGEX_PAREN_RECURSIVE.replace(result, "$1$2")
        result = REGEX_PAREN_RECURSIVE.replace(result, "$1$2")
        result = REGEX_PAREN_RECURSIVE.replace(result, "$1$2")

        result = result.replace(REGEX_SHIFT_PAREN_UPWARD, "$2$1")
        result = result.replace(REGEX_SHIFT_PAREN_DOWNWARD, "$2$1")
        result = result.replace(REGEX_COLLAPSE_PARENS_OPEN, "$1")
        result = result.replace(REGEX_COLLAPSE_PARENS_CLOSE, "$1")
        result = result.replace(REGEX_SINGLETON_PAREN, "$1")
        result = result.replace(REGEX_SHIFT_COMMA_UPWARD, "$2$1")
        // Recursion stops after 75 extra passes even if the text still changes.
        if ((result != noteString) and (infiniteIter < 75)) {
            result = rearrangeNote(result, infiniteIter + 1)
        }
        if (infiniteIter >= 70) { // Report lines whose rewriting does not settle
            println("$infiniteIter\n$noteString\n$result")
        }
        return result
    }

    /**
     * Maps a voice number to a second map, from a note offset to the \m digit found at that
     * offset.
     */
    private val voiceMarkers: MutableMap<Int, MutableMap<Int, String>> = mutableMapOf()

    private fun preloadN(noteLine: String) {
        // Only the first character is read as the voice, so only voices 0 to 9 parse. A non-digit
        // throws NumberFormatException.
        val voiceNumber = noteLine.substring(0, 1).toInt()
        val rawBody     = noteLine.substring(1)

        // --- Parse \m markers, map to note offset on-the-spot ---
        val vMap     = voiceMarkers.getOrPut(voiceNumber) { mutableMapOf() }
        var lastIdx  = 0
        val cleanBuilder = StringBuilder()

        // Each marker is cut out, and its offset is counted on the text before it with earlier
        // markers already removed. In "d r\m2 m", marker 2 is keyed by countNotesInSegment("d r").
        for (m in REGEX_VOICE_MARKER.findAll(rawBody)){
            cleanBuilder.append(rawBody.substring(lastIdx, m.range.first))
            val noteOffset = countNotesInSegment(cleanBuilder.toString())
            vMap[noteOffset] = m.groupValues[1].trim()
            lastIdx = m.range.last + 1
        }
        cleanBuilder.append(rawBody.substring(lastIdx))
        val cleanNoteLine = cleanBuilder.toString()

        // --- build the line for loadN ---
        val parsedNoteLine = parseNoteSplit("$voiceNumber$cleanNoteLine")
        val templateComments = mutableListOf<String>()
        // Comments found in the template are collected into templateComments. The local
        // templateString shadows the field.
        val templateString = REGEX_TEMPLATE_COMMENT.replace(this.templateString) { match -> stripTemplateComment(templateComments, match) }

        val splitBlocks = mutableListOf<String>()
        var noteLine = REGEX_TEMPLATE_COMMENT.replace(parsedNoteLine, "")
        // splitBlocks is later consumed front to back wherever '§' occurs, so the order of the
        // blocks must match the order of the '§' marks.
        noteLine = REGEX_SPLIT_BRACE.replace(noteLine) { match -> collectSplitBlock(splitBlocks, match) }

        val templateList = insertZToCharArray(templateString)
        noteLine = REGEX_TEMPLATE_COMMENT.replace(noteLine, "").replace(" ", "")
        // substring(1) drops the voice digit before repetitions are expanded.
        var lineRepeated = REGEX_REPETITION.replace(noteLine.substring(1), fun(repetitionMatch:MatchResult):CharSequence{
            return collapseRepetition(repetitionMatch)
        })
        lineRepeated = lineRepeated.replace(" ", "")
        var noteChar = ""
        var anchor = "d"
        var grabNote = false
        var anchorNote = ' '
        // A small state machine. '#' starts anchor capture, the next character becomes anchorNote,
        // and any ',' or '\'' after it extend anchor. The anchor's octave marks are then appended
        // after every note letter.
        lineRepeated.toCharArray().forEach(
            fun(char:Char){
                // A '§' takes the front split block, rewrites its brace contents for the current
                // anchor, and puts it back at the end, so each block is visited once.
                if (char=='§') {
                    noteChar += "§"
                    var fTxt: String = splitBlocks.removeAt(0)
                    val anchorSuffix = REGEX_ANCHOR_SUFFIX.replace(anchor, "")
                    fTxt = REGEX_BRACES_CONTENT.replace(fTxt) { match ->
                        replaceAnchorInBraces(anchorSuffix, anchorNote, match)
                    }
                    splitBlocks.add(fTxt)
                    return
                }
                if (grabNote) {
                    // anchor was cleared by '#', so the first captured character is the anchor
                    // note itself.
                    if (anchor.isEmpty()) {anchorNote = char}
                    if ((anchor.isNotEmpty()) and (char !in listOf(',', '\'')))  {
                        grabNote = false
                    }
                    else {
                        anchor += char.toString()
                        return
                    }
                }
                if (char=='#') {
                    grabNote=true
                    anchor=""
                    return
                }
                noteChar += char.toString()
                val anchorSuffix = anchor.replace("""^[drmfslt]""".toRegex(), "")
                if (char in listOf('d','r','m','f','s','l','t','D','R','M','F','S','L','T')) {
                    noteChar += anchorSuffix
                    // Notes that sit below the anchor note in scale order get an extra apostrophe.
                    // With anchor 's', 'd' becomes "d'" but 'l' is left alone.
                    if (
                        ((anchorNote == 'r') and (char in listOf('d','D')))
                        ||
                        ((anchorNote == 'm') and (char in listOf('d','D','r','R')))
                        ||
                        ((anchorNote == 'f') and (char in listOf('d','D','r','R','m','M')))
                        ||
                        ((anchorNote == 's') and (char !in listOf('s','S','l','L','t','T')))
                        ||
                        ((anchorNote == 'l') and (char !in listOf('l','L','t','T')))
                        ||
                        ((anchorNote == 't') and (char !in listOf('t','T')))
                        ) {noteChar += "'"}
                }
            }
        )
        // Opposite octave marks cancel each other
        noteChar = noteChar
            .replace(",'","")
            .replace("',","")
            .replace(",'","")
            .replace("',","")
        // Slash and dot are removed, and the remaining characters are handed out one note slot at
        // a time.
        val cList = noteChar.replace("/","").replace(".","").toCharArray().iterator()
        var line = ""
        var notechar = 'x'
        var nextCharInited = false
        // In the template, ',' becomes ';', 'w' and '-' become '~', 'z' and 'Z' become '@', and
        // other non-note characters are copied. Each note-letter slot takes the next note from
        // cList.
        templateList.forEach(fun(char:Char){
            if (char==',') {
                line += ";"
                return
            }
            if ((char=='w') or (char=='-')) {
                line += "~"
                return
            }
            if (((char=='z') or (char=='Z'))) {
                line += "@"
                return
            }
            if (char !in listOf('d','r','m','f','s','l','t','z','D','R','M','F','S','L','T','-','w','Z') ) {
                line += char.toString()
                return
            }
            if (!nextCharInited) {
                // Once the notes run out, every remaining slot is filled with 'd'.
                notechar = if (cList.hasNext()) cList.next() else 'd'
                if (notechar=='§') {
                    line += splitBlocks.removeAt(0)
                    notechar = if (cList.hasNext()) cList.next() else 'd'
                }
                nextCharInited = true
            }
            // An opening bracket is copied, and the slot is then filled by the note after it.
            if (notechar=='(') {
                line += notechar.toString()
                notechar = if (cList.hasNext()) cList.next() else 'd'
                if (notechar=='§') {
                    line += splitBlocks.removeAt(0)
                    notechar = if (cList.hasNext()) cList.next() else 'd'
                }
            }
            // Copies the current character and at most five following modifiers (six in all), and
            // stops before the next note start.
            for (i in 0..5) {
                line += notechar
                notechar = if (cList.hasNext()) cList.next() else 'd'
                if (notechar=='§') {
                    line += splitBlocks.removeAt(0)
                    notechar = if (cList.hasNext()) cList.next() else 'd'
                    break
                }
                if (notechar in setOf('d','r','m','f','s','l','t','z','(','D','R','M','F','S','L','T','-','w','Z')) break
            }
            return}
        )
        // Turns any 'w' copied in from the note text into '-'.
        line = line.replace("w","-")
        line = rearrangeNote(line)
        loadN(voiceNumber,line,templateComments)
    }

    private suspend fun parseOneLine(line: String, regexIgnoreString: String = "") {
        val len = line.trim().length
        // Lines of three or fewer trimmed characters are ignored.
        if (len <= 3) {return}
        val intKey: Int
        val lyrics: String
        val key: String = line.trim().substring(0,1)

        // A colon as fourth character means a two-digit index. "L12:abc" gives 12 and "abc", while
        // "L1:abc" gives 1 and "abc" by skipping character 2. A non-numeric index becomes 0.
        if (len > 4 && line.trim().substring(3, 4) == ":") {
            intKey = line.trim().substring(1,3).toIntOrNull() ?: 0
            lyrics = line.trim().substring(4)
        } else {
            intKey = line.trim().substring(1,2).toIntOrNull() ?: 0
            lyrics = line.trim().substring(3)
        }

        // Keys not listed are ignored, and "T" loads only when the index is 0.
        when (key) {
            "E" -> loadE(intKey, normalizeDBlocks(lyrics))
            "I" -> loadI(lyrics, regexIgnoreString)
            "L" -> loadL(intKey, normalizeDBlocks(lyrics))
            "M" -> loadM(lyrics)
            "N" -> unparsedNote.add("$intKey$lyrics")
            "O" -> loadO(intKey, lyrics)
            "T" -> if (intKey == 0) { loadT(lyrics) }
            "U" -> loadU(lyrics)
            "Y" -> loadY(intKey, normalizeDBlocks(lyrics))
        }
    }
}
