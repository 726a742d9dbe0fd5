package mg.dot.pelvoro.solfa

import kotlin.jvm.internal.Ref
import mg.dot.pelvoro.midi.MidiPitch

data class Solfa(
    val source: String,
    private val pitches: MutableList<MidiPitch> = ArrayList()
) {

    // Rewrites a "${D:...}" block with its nested braces encoded
    private fun encodeDBlock(m: MatchResult): CharSequence {
        return "\${D:" + encodeNestedBraces(m.groupValues[1]) + "}"
    }

    companion object {
        private val REGEX_TEMPLATE_COMMENT = """\<(.*?)\>""".toRegex()
        private val REGEX_REPETITION = """([dDrRmMfFsSlLtT])([',]+)""".toRegex()
        private val REGEX_TARGET_CHAR = """\s""".toRegex()
        private val REGEX_SPLIT_BRACE = """\{.*?\}""".toRegex()
        private val REGEX_ANCHOR_NOTE = """\((.*?)\)""".toRegex()
        private val REGEX_INSERT_Z = """(?<=[]\-);]),""".toRegex()
        private val REGEX_NOTE_OCTAVE = """([dD rRmMfFsSlLtTzZ][',]*)""".toRegex()

        // Private helper to determine the exact duration of a note block
        private fun getDurationAt(
            buff: List<String>,
            consumedGlobally: Set<Pair<Int, Int>>,
            targetStr: String,
            targetCharIdx: Int,
            blockIdx: Int
        ): Int {
            // Create a clean string without spaces to simplify duration algorithms
            val cleanStr = targetStr.replace(REGEX_TARGET_CHAR, "")
            val charAtIdx = targetStr[targetCharIdx]

            if (blockIdx > 0) {
                val prevBlock = buff[blockIdx - 1].replace(REGEX_TARGET_CHAR, "")

                // Check that everything before the target is structural or already consumed
                val isFirstActiveChar =
                    if (targetCharIdx == 0) true
                    else targetStr.substring(0, targetCharIdx).withIndex().all { (charPos, c) ->
                        // Ignores structural decorative characters
                        if (c in "., !:|(){}\$") {
                            true
                        } else {
                            // Otherwise the character must already have been consumed
                            val cIdx = charPos
                            consumedGlobally.contains(Pair(blockIdx, cIdx))
                        }
                    }

                // A rest right after a block ending in "-." or a lone "." takes 4
                val isRich =
                    (prevBlock.endsWith("-.") || prevBlock == ".") && isFirstActiveChar
                // Only 'D' and 'z' get this duration; other notes fall through to the checks
                // below.
                if (isRich) {
                    when (charAtIdx) {
                        'D', 'z' -> {
                            return 4
                        }
                    }
                }

                // Without dots or commas, the duration follows the end of the previous block
                if (!cleanStr.contains(".") && !cleanStr.contains(",")) {
                    // "./" and "." both need testing because "./" ends with '/'. Dot endings are
                    // checked before comma endings.
                    if (prevBlock.endsWith("./") || prevBlock.endsWith(".")) return 2
                    if (prevBlock.endsWith(",/") || prevBlock.endsWith(",")) return 1
                }
            }

            when (charAtIdx) {
                'D', 'z' -> {
                    // Look to the right
                    val textAfter =
                        REGEX_TARGET_CHAR.replace(targetStr.substring(targetCharIdx + 1), "")

                    // A rest followed by a dot, with no rest or hold after that dot, takes 4
                    if (textAfter.startsWith(".") && textAfter.substring(1).none { it == 'D' || it == 'z' || it == '-' }) {
                        return 4
                    }
                }
            }

            // GROUP and PARTIAL ALGORITHM: If there are no dots (.) or commas (,) the note takes 4.
            if (!cleanStr.contains(".") && !cleanStr.contains(",")) return 4

            // split keeps empty parts, so "." yields two empty zones.
            val pByPoint = cleanStr.split(".")

            // Delete spaces for safe positions
            val prefixBefore = targetStr.substring(0, targetCharIdx).replace(REGEX_TARGET_CHAR, "")
            // targetCharIdx counts spaces while cleanStr does not, so the index is recomputed on
            // the space-free prefix.
            val cleanIdx = prefixBefore.length

            // Figure out in what area the note falls according to the dots
            var curPos = 0
            // Stays 0 when no zone matches.
            var zoneIdx = 0
            for (i in pByPoint.indices) {
                val len = pByPoint[i].length
                // Each zone spans its segment plus the dot after it. For "d.r,m", index 2 falls in
                // zone 1 ("r,m", from 2 to 5), so the note takes 1.
                if (cleanIdx >= curPos && cleanIdx < curPos + len + 1) {
                    zoneIdx = i
                    break
                }
                curPos += len + 1 // +1 for the dot delimiter
            }

            // If the string contains commas, they are groups of notes; otherwise, they are regular partials
            return if (cleanStr.contains(",")) {
                // In a group: an area with a comma (e.g., "d,r") takes 1, otherwise 2
                if (pByPoint[zoneIdx].contains(",")) 1 else 2
            } else {
                // Regular partials always take 2
                2
            }
        }

        private fun reconstructItReplaceT(result: MatchResult): CharSequence = "t"

        private fun reconstructItSpaceSlash(match: MatchResult): CharSequence {
            // Only a lone "/" gets a trailing space.
            return if (match.value == "/") "/ " else match.value
        }

        private fun expandNotesRepeat(matchResult: MatchResult): CharSequence {
            val note = matchResult.groupValues[1]
            val octaves = matchResult.groupValues[2]
            // The pattern must capture the note, the octave marks and a decimal count in groups 1
            // to 3.
            val count = matchResult.groupValues[3].toInt()
            return (note + octaves).repeat(count)
        }

        private fun countNotesInSegment(segment: String): Int {
            // Comments, anchor groups and brace blocks are removed first, so letters inside them
            // are not counted.
            val sequence1 = segment.replace(REGEX_TEMPLATE_COMMENT, "")
            val sequence2 = sequence1.replace(REGEX_ANCHOR_NOTE, "")
            val withoutComments = sequence2.replace(REGEX_SPLIT_BRACE, "").replace(" ", "")

            val expanded = withoutComments.replace(REGEX_REPETITION) { m ->
                val note = m.groupValues[1]
                val count = m.groupValues[2].toIntOrNull() ?: 1
                note.repeat(count)
            }

            // Count note and rest characters
            return expanded.count { it in "dDrRmMfFsSlLtTzZ" }
        }


        private fun collectTemplateComment(templateComments: MutableList<String>, matchResult: MatchResult): CharSequence {
            templateComments.add(matchResult.value)
            // Comments are kept in match order so they can be put back in place of each "&".
            return "&"
        }

        private fun collectSplitBlock(splitBlocks: MutableList<String>, matchResult: MatchResult): CharSequence {
            splitBlocks.add(matchResult.value)
            // Blocks are kept in match order behind each "§" marker.
            return "§"
        }

        private fun insertZToCharArray(input: String): CharArray {
            // A 'z' follows each comma placed right after one of the listed closing characters, so
            // ")," becomes "),z".
            return input.replace(REGEX_INSERT_Z) { it.value + "z" }.toCharArray()
        }

        private fun repeatCharByIteration(matchResult: MatchResult): CharSequence {
            val charIterated = matchResult.groupValues[1]
            val iteration = matchResult.groupValues[2]
            val nTimes = iteration.toInt()
            return charIterated.repeat(nTimes)
        }

        private fun wrapNoteOctaves(
            anchorSuffix: String,
            anchorNote: Ref.CharRef,
            match: MatchResult
        ): CharSequence {
            val innerContent = match.groupValues[1]
            val updatedInner = innerContent.replace(REGEX_NOTE_OCTAVE) { noteMatch ->
                val n = noteMatch.groupValues[1]
                val oct = noteMatch.groupValues[2]
                var res = n + anchorSuffix

                if (oct.isEmpty()) {
                    val noteChar = n[0]
                    var addMark = false

                    // With an unmarked note and a lowercase anchor, a note below the anchor in d r
                    // m f s l t order gets an apostrophe. An anchor of 'd' or uppercase never adds
                    // one.
                    if (anchorNote.element == 'r' && noteChar in listOf('d', 'D')) addMark = true
                    else if (anchorNote.element == 'm' && noteChar in listOf(
                            'd',
                            'D',
                            'r',
                            'R'
                        )
                    ) addMark = true
                    else if (anchorNote.element == 'f' && noteChar in listOf(
                            'd',
                            'D',
                            'r',
                            'R',
                            'm',
                            'M'
                        )
                    ) addMark = true
                    else if (anchorNote.element == 's' && noteChar !in listOf(
                            's',
                            'S',
                            'l',
                            'L',
                            't',
                            'T'
                        )
                    ) addMark = true
                    else if (anchorNote.element == 'l' && noteChar !in listOf('l', 'L', 't', 'T')) addMark =
                        true
                    else if (anchorNote.element == 't' && noteChar !in listOf('t', 'T')) addMark =
                        true

                    if (addMark) {
                        res += "'" // poner contramarca
                    }
                } else {
                    // Keep the explicit octave marks
                    res += oct
                }
                // Poda de redundancias visuales casadas en ',' y "'"
                res.replace(",'", "")
                    .replace("',", "")
                    .replace(",'", "")
                    .replace("',", "")
            }
            return "{$updatedInner}"
        }

        private fun isLyricsMeta(
            it: MidiPitch
        ): Boolean {
            // 5 is the MIDI lyric meta-event type.
            return it.metaType == 5
        }

        private fun pushMidi(
            midiPitch: MidiPitch,
            solfa: Solfa,
            midiDuration: Ref.IntRef,
            lastNoteString: Ref.ObjectRef<String>,
            nextComment: MutableList<String>,
            typeBlock: String = "note"
        ) {
            // measure control events handler
            if (typeBlock == "measure") {
                val z = midiPitch.copy()
                // Only a nonzero tick is stored. This path returns before the reset below, so the
                // accumulated duration, note text and comments carry over.
                if(z.tick != 0) {
                    val tickMeta = midiPitch.tick
                    val ppq = 15
                    // A missing first or second meta byte defaults to 4 or 2, and the denominator
                    // is a power of two: 2 gives dSig 4. With tick 240 the first byte becomes 240
                    // / 15 / 4 = 4.
                    val nSignature = midiPitch.metaBytes.getOrElse(0) {4}.toUByte().toInt()
                    val dSignature = midiPitch.metaBytes.getOrElse(1) {2}.toUByte().toInt()
                    val dSig = 1 shl dSignature
                    z.tick = 0
                    z.metaBytes = byteArrayOf((tickMeta / ppq / dSig).toByte(),
                        dSignature.toByte(), 0x3C, 0x14)
                    solfa.pitches.add(z)
                }
                return
            }

            // Save note solfa to currently accumulated time
            if (midiDuration.element > 0 && typeBlock == "note") {
                midiPitch.setNote(lastNoteString.element, midiDuration.element)
                solfa.pitches.add(midiPitch.copy())
                midiPitch.marker = ArrayList(nextComment) // drop comments to next note
            } else if(typeBlock == "meta") {
                solfa.pitches.add(midiPitch.copy())
            }
            // The reset runs even when nothing was stored, so a zero-duration note drops its text
            // and pending comments.
            midiPitch.metaBytes = byteArrayOf()
            midiPitch.metaType = -1 // NO_META_EVENT
            midiPitch.duration = 0
            lastNoteString.element = ""
            midiDuration.element = 0
            nextComment.clear()
        }

        // Expands a repeat count into a run of underscores
        private fun expandUnderscoreRun(matchResult: MatchResult): CharSequence {
            val repeating = matchResult.groupValues[1]
            // The count must be decimal digits: "3" gives "___".
            return "_".repeat(repeating.toInt())
        }

        // Puts back the next stored comment in place of the match
        private fun nextCommentValue(commentsIterator: Iterator<MatchResult>, matchResult: MatchResult): CharSequence {
            // Placeholders must be restored in collection order. next() throws when matches
            // outnumber stored comments.
            return commentsIterator.next().value
        }

        // Masks '_' and '/' inside the match with control characters
        private fun maskLyricSeparators(it: MatchResult): CharSequence {
            // Control characters hide '_' and '/' from any later replace of those characters.
            return it.value.replace('_', '\u0001').replace('/', '\u0002')
        }
    }

}
