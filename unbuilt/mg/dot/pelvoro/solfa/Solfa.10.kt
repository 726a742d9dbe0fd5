/*
 * Converts sol-fa voice and template text between plain input notation and compact duration codes.
 * Small helpers split a note into letters and octave level, rebuild octave marks, restore plain
 * input symbols, expand a note line into one entry per beat, and cut a template line into blocks.
 * reconstructIt does the main work: it cuts a "U0:"-style line into blocks, adds to each D or z
 * the durations of the '-' holds and rests after it, and writes one code per note through
 * encodeDuration. The only class-level state is the two immutable patterns in the companion
 * object, so the shown helpers can be called in any order.
 */
package mg.dot.pelvoro.solfa

import kotlin.math.abs

class Solfa {
    /////////////////////////////////////
    // B. HELPERS, VARIABLES AND CONSTANTS
    ///////////////////////////////////

    companion object{
        /**
         * The difference between this constant and REGEX_NOTA_NOTE is
         * TARGET_CHAR is to remove only characters while NOTE is to remove our sol-fa letter and octave.
         */
        private val REGEX_TARGET_CHAR = Regex("[^dyollnzfT\\-.,()DRMFSL]")
        /**
         * Remove all characters and numbers except pure sol-fa letters
         */
        private val REGEX_NOTA_NOTE = Regex("[^dyollnzfTDRMFSL,']")
    }

    /**
     * Splits a note into its sol-fa letters and its octave level.
     */
    private fun parseNoteAndOctave(s: String): Pair<String, Int> {
        // Keeps only sol-fa letters, commas and apostrophes, so ASCII octave marks stay in the
        // base while superscript and subscript digits are dropped; e.g. "D''" gives base "D''" and
        // level 2, and "R₁" gives base "R" and level -1.
        val base = s.replace(REGEX_NOTA_NOTE, "")

        var level = 0

        // Upward signs
        level += s.count { it == '\'' || it == '¹' || it == '²' || it == '³' }

        // Downward signs
        level -= s.count { it == ',' || it == '₁' || it == '₂' || it == '₃' }

        return Pair(base, level)
    }


    /**
     * Turns a level back into marks: 2 gives "''", -3 gives ",,,", and 0 gives an empty string.
     */
    private fun formatOctave(level: Int): String {
        return when {
            level == 0 -> ""
            level > 0 -> "'".repeat(level)
            else -> ",".repeat(abs(level))
        }
    }

    /**
     * Restores a line to the plain input notation: drops bullet markers,
     * turns horizontal bars into dashes, expands superscript/subscript
     * octave marks and maps chromatic syllables back to their letters.
     *
     * @param input The line (or part of it) to clean.
     * @return The cleaned line.
     */
    private fun revertMusicalInput(input: String): String {
        // Order matters: "• ," must be removed before the lone bullet, or the comma would be left
        // behind as a lower-octave mark. Each numbered shifter becomes that many ASCII marks, so
        // "D²" becomes "D''".
        return input
            // Bullet markers and horizontal bars
            .replace("• ,", "")
            .replace("•", "")
            .replace("\u2015", "-")
            .replace("•", "")
            // Superscript/subscript octave shifters
            .replace("³", "\'\'\'")
            .replace("₃", ",,,")
            .replace("²", "\'\'")
            .replace("₂", ",,")
            .replace("¹", "\'")
            .replace("₁", ",")
            // Solfa syllables -> canonical letters
            .replace("di", "D")
            .replace("ri", "R")
            .replace("fi", "F")
            .replace("si", "S")
            .replace("ta", "T")
    }

    /**
     * Converts a note line into a list of individual notes, expanding a
     * digit that follows a note into that many repetitions of the note.
     *
     * @param noteLine The line containing the notes of the voice.
     * @return A list where each position contains a note (e.g., "D'").
     */
    private fun parseNoteLineToArray(noteLine: String): List<String> {
        // Everything up to the first ':' is treated as a voice label; without any ':' the whole
        // line is used. Spaces are removed before scanning.
        val content = noteLine.substringAfter(":").replace(" ", "")
        val result = mutableListOf<String>()
        var i = 0

        while (i < content.length) {
            val c = content[i]

            when {
                // Slashes carry no note, and a '#' is skipped together with the character that
                // follows it.
                c == ' ' || c == '/' -> i++
                c == '#' -> i += 2
                // A letter or a '-' hold starts a note, and any commas and apostrophes right after
                // it stay attached, so "D'," is one entry.
                c.isLetter() || c == '-' -> {
                    val noteBuilder = StringBuilder(c.toString())
                    var nextIdx = i + 1
                    while (nextIdx < content.length && (content[nextIdx] == ',' || content[nextIdx] == '\'')) {
                        noteBuilder.append(content[nextIdx])
                        nextIdx++
                    }
                    val fullNote = noteBuilder.toString()
                    // Only one digit is read as a count: "D'3" adds "D'" three times and "D0" adds
                    // nothing. In "D12" the '1' is the count and the '2' is then skipped by the
                    // else branch.
                    if (nextIdx < content.length && content[nextIdx].isDigit()) {
                        val repeatCount = content[nextIdx].toString().toInt()
                        repeat(repeatCount) { result.add(fullNote) }
                        nextIdx++
                    } else {
                        result.add(fullNote)
                    }
                    i = nextIdx
                }
                else -> i++
            }
        }
        return result
    }

    private fun templateToArray(templateLine: String): List<String> {

        // Only lines starting with "T0" take the brace path; every other line is parsed as a U
        // line, whatever its prefix.
        val templateType = if (templateLine.startsWith("T0")) "T" else "U"
        var templateArray = listOf<String>()


        if (templateType == "T") {
            // Uses the text between the first '{' and the last '}'. "${...}" markers are removed
            // before splitting on ':', '|', '/' and '!', and blank pieces are dropped.
            var content = templateLine.substringAfter("{").substringBeforeLast("}")
            content = content.replace(Regex("\\$\\{.*?\\}"), "")
            templateArray = content
                .split(Regex("[:|/!]"))
                .filter { it.isNotBlank() }
        } else {
            // Removes "U0:" and an optional "z" code of one digit or capital letter plus a colon.
            // For example, "U0:z4:dd|d.d" leaves "dd|d.d", which yields ["dd", "d.d"].
            val body = templateLine.replaceFirst(Regex("^U0:(?:z[0-9A-Z]:)?"), "")
            val result = mutableListOf<String>()
            val currentBlock = StringBuilder()
            var i = 0

            while (i < body.length) {
                val char = body[i]
                // A complete "${...}" marker is skipped whole. If no '}' follows, the lone-'$'
                // rule below skips only the '$' and the '{'.
                if (char == '$' && i + 1 < body.length && body[i + 1] == '{') {
                    val closingBrace = body.indexOf('}', i)
                    if (closingBrace != -1) {
                        i = closingBrace + 1
                        continue
                    }
                }
                // A '$' outside braces is a two-character mark, so it is dropped together with the
                // next character.
                if (char == '$') {
                    i += 2
                    continue
                }

                // Separators close the current block and are not kept. Consecutive separators
                // produce no empty blocks, and spaces are ignored.
                if (char in listOf(':', '|', '!', '/')) {
                    if (currentBlock.isNotEmpty()) {
                        result.add(currentBlock.toString())
                        currentBlock.clear()
                    }
                } else if (char != ' ') {
                    currentBlock.append(char)
                }
                i++
            }
            // Flushes the last block, which has no closing separator.
            if (currentBlock.isNotEmpty()) result.add(currentBlock.toString())

            templateArray = result
        }

        return templateArray
    }



    /**
     * Durations from 10 upward are written as the letter at offset duration − 10 from 'A' (10 → A,
     * 14 → E, 32 → W), so each listed code is one character. Unlisted values such as 5 or 13 fall
     * back to their decimal text.
     */
    private fun encodeDuration(duration: Int): String {
        return when (duration) {
            1 -> "1"
            2 -> "2"
            3 -> "3"
            4 -> "4"
            6 -> "6"
            8 -> "8"
            10 -> "A"
            11 -> "B"
            12 -> "C"
            14 -> "E"
            16 -> "G"
            20 -> "K"
            24 -> "O"
            28 -> "S"
            32 -> "W"
            else -> duration.toString()
        }
    }

///////////////////////////////
//    C. HELPERS
///////////////////////////////

    private fun reconstructIt(finalResult: String, measure: Int): String {
        // T0 lines are returned unchanged. Any other line is cut into blocks, each D or z is
        // measured together with the holds and rests that follow it, and each block is rewritten
        // as a string of duration codes.
        if (finalResult.startsWith("T0:")) return finalResult

        // The lazy match stops at the first 'z' that is followed by one character and a ':', so
        // "U0:z4:D-.D" gives the prefix "U0:z4:". Without a match the default prefix is used, and
        // the body starts after the first ':', or at index 0 if there is none.
        val prefixMatch = Regex("^(.*?z.:)").find(finalResult)
        val prefix = prefixMatch?.value ?: "U0:z0:"

        // Extract the body without assuming that the length of the default corresponds to the
        // real length of the string.
        val lengthToRemove = prefixMatch?.value?.length ?: (finalResult.indexOf(":") + 1)
        val body = finalResult.substring(lengthToRemove)

        val buff = mutableListOf<String>()
        val currentBlockBuilder = StringBuilder()
        var idx = 0
        // "${...}" markers stay inside their block. ':', '|' and '!' end a block and are
        // discarded. A '/' is kept as the last character of the block it closes, so a trailing '/'
        // shows that a block was closed by a slash.
        while (idx < body.length) {
            if (body[idx] == '$' && idx + 1 < body.length && body[idx + 1] == '{') {
                val endPos = body.indexOf('}', idx)
                if (endPos != -1) {
                    currentBlockBuilder.append(body.substring(idx, endPos + 1))
                    idx = endPos + 1
                    continue
                }
            }
            val char = body[idx]
            when (char) {
                ':', '|', '!' -> {
                    if (currentBlockBuilder.isNotEmpty()) {
                        buff.add(currentBlockBuilder.toString())
                        currentBlockBuilder.setLength(0)
                    }
                }
                '/' -> {
                    currentBlockBuilder.append(char)
                    buff.add(currentBlockBuilder.toString())
                    currentBlockBuilder.setLength(0)
                }
                else -> {
                    currentBlockBuilder.append(char)
                }
            }
            idx++
        }
        if (currentBlockBuilder.isNotEmpty()) {
            buff.add(currentBlockBuilder.toString())
        }
        val buff2 = mutableListOf<String>()

        // To prevent counting stacked notes twice
        val consumedGlobally = mutableSetOf<Pair<Int, Int>>()
        // Blocks already merged into a previous silence
        val consumedBlocks = mutableSetOf<Int>()

        // consumedGlobally holds (block, character) positions already added to an earlier note's
        // duration. consumedBlocks holds whole rest blocks merged into an earlier rest; the loop
        // skips these blocks and they emit nothing.
        var k = 0
        while (k < buff.size) {
            if (consumedBlocks.contains(k)) {
                k++
                continue
            }
            val currentStr = buff[k]
            val sb = StringBuilder()

            val prefixBuffer = StringBuilder()

            // A dotted block of repeated D after a block ending in "-./" starts with a short silence
            if (k > 0) {
                // REGEX_TARGET_CHAR strips '/', so a slash that ended the previous block is
                // appended again for the "-./" test. For example, previous "D-./" and current
                // "D.D" (two D's) make the block start with "z2".
                val prevBlock = buff[k - 1].replace(REGEX_TARGET_CHAR, "") + if (buff[k - 1].endsWith("/")) "/" else ""
                val cleanCurrent = currentStr.replace(REGEX_TARGET_CHAR, "")
                if ((prevBlock.endsWith("-./") || prevBlock.endsWith("-.)/")) && cleanCurrent.contains(".") && cleanCurrent.startsWith("D")) {
                    val countD = cleanCurrent.count { it == 'D' }
                    if (countD >= 2) {
                        val silenceDuration = 2
                        sb.append("z$silenceDuration ")
                    }
                }
            }

            var charIdx = 0
            while (charIdx < currentStr.length) {
                // Positions already counted in an earlier note's duration are skipped.
                if (consumedGlobally.contains(Pair(k, charIdx))) {
                    charIdx++
                    continue
                }

                val char = currentStr[charIdx]

                // Markers are collected in prefixBuffer and written just before the next note's
                // code. charIdx stops on '}' so that the increment at the end of the loop moves
                // past it.
                if (char == '$' && charIdx + 1 < currentStr.length && currentStr[charIdx + 1] == '{') {
                    val endIdx = currentStr.indexOf('}', charIdx)
                    if (endIdx != -1) {
                        prefixBuffer.append(currentStr.substring(charIdx, endIdx + 1))
                        charIdx = endIdx
                    }
                } else if (char == '$' && charIdx + 1 < currentStr.length) {
                    // A '$' followed by any one character is kept as a two-character mark.
                    prefixBuffer.append(char).append(currentStr[charIdx + 1])
                    charIdx++ // Skip the subscript/superscript digit
                } else if (char == '(') {
                    // Preserve opening parenthesis to prevent silence inference
                    prefixBuffer.append(char)
                } else if (char == ')' || char == '/') {
                    // Closing parenthesis and block end are kept as they are
                    sb.append(char)
                } else if (char == 'D' || char == 'z') {
                    // Starts from the duration getDurationAt gives for this note or rest, then
                    // scans forward, possibly into later blocks.
                    var totalDuration = getDurationAt(buff, consumedGlobally, currentStr, charIdx, k)

                    var lookK = k
                    var lookC = charIdx + 1
                    var searching = true
                    var crossedParenthesis = false

                    // ':', '|' and '!' were dropped when the blocks were built, so the scan runs
                    // on into the next block across them. A '/' is not in the skip set and ends
                    // the scan, so holds never join across a slash.
                    while (searching) {
                        // At the end of a block the scan moves to the start of the next one; no
                        // block is ever empty, so index 0 is valid.
                        if (lookC >= buff[lookK].length) {
                            lookK++
                            lookC = 0
                            if (lookK >= buff.size) break
                        }

                        val next = buff[lookK][lookC]

                        if (next == '$') {
                            if (lookC + 1 < buff[lookK].length && buff[lookK][lookC + 1] == '{') {
                                val end = buff[lookK].indexOf('}', lookC)
                                lookC = if (end != -1) end + 1 else lookC + 2
                            } else {
                                lookC += 2
                            }
                        } else if (next == '-') {
                            // Each hold adds its duration and is recorded in consumedGlobally, so
                            // the outer loop skips that position.
                            totalDuration += getDurationAt(buff, consumedGlobally, buff[lookK], lookC, lookK)
                            consumedGlobally.add(Pair(lookK, lookC))
                            lookC++
                        } else if (next == '(' || next == ')') {
                            // Register that we're entering a continuation series
                            crossedParenthesis = true
                            lookC++
                        } else if (next == 'z' && lookK == k && char == 'D') {
                            // Stop searching if we already entered the series and hit a 'z'
                            if (crossedParenthesis) {
                                searching = false
                                continue
                            }

                            // This is a rest inside the note's own block. If the next block starts
                            // with '-', the scan stops and the rest is left for the outer loop.
                            var hasFutureResonance = false
                            if (k + 1 < buff.size) {
                                val nextBlockClean = buff[k + 1].replace(REGEX_TARGET_CHAR, "")
                                if (nextBlockClean.startsWith("-")) {
                                    hasFutureResonance = true
                                    // Do NOT consume neither the 'z' nor the next block here!
                                    // Let the outer loop process them natively so they don't vanish.
                                }
                            }

                            // Otherwise the rest is absorbed only when the block contains both '.'
                            // and ','. For example, in "D.,z" the rest's duration is added to the
                            // D, and the z emits nothing of its own.
                            if (!hasFutureResonance && currentStr.contains(".") && currentStr.contains(",")) {
                                // True intra-block silence
                                totalDuration += getDurationAt(buff, consumedGlobally, currentStr, lookC, k)
                                consumedGlobally.add(Pair(lookK, lookC))
                                lookC++
                            } else {
                                searching = false
                            }
                        } else if ("., !:|(){}".contains(next) || next == '$') {
                            lookC++
                        } else {
                            searching = false
                        }
                    }

                    // A rest counts as pure when its scan left its own block, meaning only
                    // punctuation and holds followed it there.
                    val isPureSilenceBlock = char == 'z' && (lookK > k || (lookK == k && lookC >= buff[k].length))

                    if (isPureSilenceBlock) {
                        // Scan forward for consecutive blocks that are part of the structural silence
                        var nextBlockIdx = k + 1
                        var lookingForSilence = true
                        // Following blocks that hold only rests and punctuation are merged; a '-'
                        // or a letter disqualifies a block. The duration at each merged block's
                        // first 'z' is added, and the block is marked so the outer loop skips it.
                        // The first other block ends the merge.
                        while (lookingForSilence && nextBlockIdx < buff.size) {
                            val nextBlockRaw = buff[nextBlockIdx]
                            val nextBlockClean = nextBlockRaw.replace(REGEX_TARGET_CHAR, "").trim()

                            if (nextBlockClean.isNotEmpty() && nextBlockClean.all { it == 'z' || "., !:|()/{}".contains(it) }) {
                                val zIdxInNext = nextBlockRaw.indexOf('z')
                                if (zIdxInNext != -1) {
                                    totalDuration += getDurationAt(buff, consumedGlobally, nextBlockRaw, zIdxInNext, nextBlockIdx)
                                    consumedBlocks.add(nextBlockIdx)
                                    nextBlockIdx++
                                } else {
                                    lookingForSilence = false
                                }
                            } else {
                                lookingForSilence = false
                            }
                        }
                    }

                    // Rests keep a 'z' before their code and notes emit the bare code. For
                    // example, a D whose durations sum to 12 gives "C", and a rest summing to 8
                    // gives "z8".
                    val prefixCode = if (char == 'z') "z" else ""
                    val code = prefixCode + encodeDuration(totalDuration)

                    sb.append(prefixBuffer.toString())
                    prefixBuffer.setLength(0)
                    sb.append(code)
                }
                charIdx++
            }

            // Markers left after the block's last note are moved to the front of the block.
            if (prefixBuffer.isNotEmpty()) {
                sb.insert(0, prefixBuffer.toString())
            }

            // Post-processing: collapse triolet patterns (three "4" codes, optionally marked
            // with $T) into the single code "4", unless the match contains "31".
            var resultBlock = sb.toString()
            val trioletRegex = Regex("(?:\\u0024T)?4(?:\\u0024T)?4(?:\\u0024T)?4(?:\\u0024T)?")
            if (trioletRegex.containsMatchIn(resultBlock)) {
                resultBlock = trioletRegex.replace(resultBlock) { result ->
                    val value = result.value
                    if ("31" in value) {
                        value
                    } else {
                        "4"
                    }
                }
            }

            // Replaces "31" inside one block with "y". The same replacement runs again after
            // joining, to catch pairs split across blocks.
            if(resultBlock.contains("31")){
                resultBlock= resultBlock.replace("31","y")
            }

            // Empty results are dropped unless the source block contained a slash.
            if (resultBlock.isNotEmpty() || buff[k].contains("/")) {
                buff2.add(resultBlock)
            }
            k++
        }

        // Blocks are joined with no separator, so codes from neighbouring blocks touch. A "3"
        // block followed by a "1" block therefore also becomes "y".
        val cleanedBlocks = buff2.map { it.replace(" ", "") }
        val finalResult= (prefix+cleanedBlocks.joinToString(""))
            .replace("2z11", "y")
            .replace("31", "y")
            .replace("3-", "y")
        // Cleaning template markers and slashes, and normalizing multiple spaces.
        val finalLines =
            finalResult.replace(Regex("\\$\\{.*?\\}|/")) { "" }
            .replace(Regex("\\s+"), " ")
            .trim()
        // Only "${...}" markers and slashes are stripped here; two-character '$' marks collected
        // earlier remain in the output.
        return finalLines

    }

}
