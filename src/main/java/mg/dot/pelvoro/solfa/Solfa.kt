package mg.dot.pelvoro.solfa

import com.russhwolf.settings.Settings
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.SaveSettings
import mg.dot.pelvoro.getGlobalTemplate
import mg.dot.pelvoro.midi.MidiPitch
import mg.dot.pelvoro.midi.MidiWriterKotlin
import mg.dot.pelvoro.midi.MidiWriterforEXport
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.viewmodel.MidiMarkers
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import unnamed.SharedScreenModel

class Solfa(
    val sharedScreenModel: SharedScreenModel,
    internal val fileRepository: FileRepository,
) {
    private val templates: MutableList<PTemplate> = ArrayList()

    private val voiceNotes: MutableList<POneVoiceNote> = ArrayList()
    private val stanzaLyrics: MutableList<POneStanzaLyrics> = ArrayList()

    private val stanzaTexts: MutableMap<Int, MutableList<String>> = LinkedHashMap()
    private val unparsedNote: MutableList<String> = ArrayList()

    private val voiceMarkers: MutableMap<Int, MutableMap<Int, String>> = LinkedHashMap()
    private var refrainBeginsAt = -1
    private var refrainEndsAt = -1
    private var refrainMaxStanza = -1

    private val pitches: MutableList<MidiPitch> = ArrayList()
    private val globalDComments: MutableList<String> = ArrayList()

    companion object {
        // REGEX_INSERT_Z lists these same four characters in its class, so change both together.
        const val DELIM = "/:!|"

        const val DIST_B4_LYRICS = 2.5
        const val DIST_B4_LYRICS_WITHOUT_CHORDS = 2.5
        const val MESURE_HEIGHT = 6.0
        const val SYLLABLES_HEIGHT = 2.0
        const val HEADER_HEIGHT_DISTANCE_MULTIPLIER = 2
        const val FOOTER_HEIGHT_DISTANCE_MULTIPLIER = 3
        const val LAST_STANZA_DISTANCE = 10
        const val COULEUR = "#292524"

        // Held in the companion, so one value is shared by every Solfa instance.
        var currentFile = ""

        private val REGEX_SHIFT_PAREN_UPWARD = Regex("([^a-yA-Y\\(\\[]+)([\\)\\]])")
        private val REGEX_SHIFT_PAREN_DOWNWARD = Regex("([\\(\\[])([^a-yA-y\\)\\]]+)")
        private val REGEX_COLLAPSE_PARENS_OPEN = Regex("([\\(\\[])[\\(\\[]+")
        private val REGEX_COLLAPSE_PARENS_CLOSE = Regex("([\\)\\]])[\\)\\]]+")
        // Matches a bracket pair holding at most one character plus an optional 1–3 superscript or
        // subscript digit, e.g. "(d)" or "()".
        private val REGEX_SINGLETON_PAREN =
            Regex("[\\(\\[](.[\u00B9\u00B2\u00B3\u2081\u2082\u2083]?)?[\\)\\]]")
        private val REGEX_SHIFT_COMMA_UPWARD = Regex("([^a-zA-Z]+)([',])")

        private val REGEX_TEMPLATE_COMMENT = Regex("(\\\$[A-Z]|\\\$\\{[^\\}]*\\})")

        // The atomic group keeps every trailing octave mark with the note, so the count is only
        // the digits after them: "d'3" gives note "d'" and count "3". The count never starts with
        // 0.
        private val REGEX_REPETITION =
            Regex("([zwdrmfslt-](?>[',]*))([1-9][0-9]*)", RegexOption.IGNORE_CASE)

        private val REGEX_PARSE_META = Regex("\\|(?=[a-z]:)")

        private val REGEX_LYRICS_COMMENT = Regex("\\\$\\{([^\\}][^:]*:([^\\}]*))\\}")

        internal val REGEX_LYRICS_REPETITION = Regex("_(\\d+)")

        internal val REGEX_VOWELS_STAGE1 =
            Regex("[aeiouy\u00F2\u00E0\u00E9\u00EC\u1EF3](?![,;\\.\\-:!\\?\\}\u00BB_\"]*([ aeiouy\u00F2\u00E0\u00E9\u00EC\u1EF3/]|_[1-9]|$))", RegexOption.IGNORE_CASE)
        internal val REGEX_VOWELS_STAGE2 =
            Regex("(?<=[aeiouy\u00F2\u00E0\u00E9\u00EC\u1EF3])_([,;\\.\\-:!\\?\\}\u00BB_\"]+)", RegexOption.IGNORE_CASE)
        internal val REGEX_VOWELS_STAGE3 =
            Regex("_([\\?\\!:,;\\.\u00BB\\)]+|(\\\$\\{[^\\}]*\\})+)")
        internal val REGEX_MALAGASY_MN =
            Regex("([aeio])_([nm])([tdjkbp])")

        internal val REGEX_MALAGASY_MN_STAGE2 = Regex("_([mn])-")

        // One match joins one nested pair into its enclosing open paren, so deeper nesting needs
        // repeated passes.
        private val REGEX_PAREN_RECURSIVE = Regex("(\\([^\\(\\)]*)\\(([^\\)]*)\\)")

        internal val REGEX_COMMENT = Regex("\\\$\\{[^\\}]*\\}")

        private val REGEX_STRIP_DC = Regex("\\\$\\{D[^:]*:[^\\}]*\\}")

        internal val REGEX_NOTE_TOADD = Regex(
            "([drmfsltz][ia]?|[\u2015])([\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074',]*)>([drmfsltz][ia]?|[\u2015])([\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074',]*)"
        )

        internal val REGEX_NOTE_TODROP =
            Regex(
                "([drmfsltz][ia]?|[\u2015])([\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074',]*)<"
            )

        private val REGEX_NOTE_SPLIT =
            Regex("\\\$\\{[Ss]:([^\\}]+)\\}([drmfsltDRFSTz][,']*)")

        // Without DOT_MATCHES_ALL the captured text stays on one line, and the lazy group stops at
        // the first following "}".
        private val REGEX_DC_REFRAIN =
            Regex("\\\$\\{R=\\}\\\$\\{D:(.*?)\\}")

        // DOT_MATCHES_ALL lets a block span lines. The lazy body pairs each "${D=}" with the
        // nearest following "${D!}".
        private val REGEX_D_BLOCK =
            Regex("\\\$\\{D=\\}(.*?)\\\$\\{D!\\}", RegexOption.DOT_MATCHES_ALL)

        private val REGEX_OVERRIDE_TOKEN = Regex("\\\$\\{O:\\d+\\}")

        private val REGEX_VOICE_MARKER =
            Regex("\\\$\\{v:([^\\}]+)\\}")

        private val KEEP_MARKERS = listOf("\${L}", "\$T")

        // The lazy body makes "${a}${b}" two tokens. A bare "$" takes exactly one following
        // character, as in "$T".
        private val REGEX_TARGET_CHAR =
            Regex("\\\$\\{.*?\\}|\\\$.")

        private val REGEX_SPLIT_BRACE =
            Regex("<\\s*\\{[^\\}]*\\}")

        private val REGEX_ANCHOR_NOTE =
            Regex("#[drmfsltDRFSTz][',]*")

        private val REGEX_NOTA_NOTE =
            Regex("[^drmfsltDRFSTzw]")

        private val REGEX_NOTE_W_OCT =
            Regex("([drmfsltDRFSTzw])([,']*)(\\d+)")

        // The lookahead leaves the second delimiter unconsumed, so in a run like "|:|" both the
        // first and the second character match.
        private val REGEX_INSERT_Z =
            Regex("[/:!|](?=[/:!|])")

        private val REGEX_ANCHOR_SUFFIX = Regex("^[drmfslt]")

        private val REGEX_BRACES_CONTENT = Regex("\\{([^\\}]+)\\}")
        private val REGEX_NOTE_OCTAVE =
            Regex("([drmfsltDRFSTz])([,']*)")

        private val REGEX_OVERRIDE = Regex("\\\$\\{O:(\\d+)\\}")

        private val REGEX_VOICE_OVERRIDE = Regex("v(\\d+):(.*)")

        private val REGEX_ADD_HYPHENS1 = Regex("(?<![\\?:,\\.; ])_")
        private val REGEX_ADD_HYPHENS2 = Regex("_-(?=_)")
        private val REGEX_ADD_HYPHENS3 = Regex("_\$")

        private val REGEX_SILENT_DUR = Regex("z([^:]):")

        // Longest keys first, so the alternation in REGEX_KEY prefers the longer match
        private val validKeys =
            Transpose.keyToNumber.sortedWith(Comparator { a, b ->
                b.length.compareTo(a.length)
            })

        // Group 1 is the key and group 2 the optional minor "m". IGNORE_CASE also accepts "M".
        private val REGEX_KEY =
            Regex(
                "\\b(" + validKeys.joinToString("|") + ")(m)?\\b",
                RegexOption.IGNORE_CASE
            )


        /** Grouping layout of a measure: notes per group, groups per segment and segment count. */
        private data class MeasurePattern(
            val groupSize: Int,
            val groupsPerSegment: Int,
            val segments: Int
        )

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
                    else targetStr.substring(0, targetCharIdx).withIndex().all { (pos, c) ->
                        // Ignores structural decorative characters
                        if (c in "., !:|(){}\$") {
                            true
                        } else {
                            // Otherwise the character must already have been consumed
                            val cIdx = pos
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
                val count = m.groupValues[2].toInt()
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
            anchorNote: Char,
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
                    if (anchorNote == 'r' && noteChar in listOf('d', 'D')) addMark = true
                    else if (anchorNote == 'm' && noteChar in listOf(
                            'd',
                            'D',
                            'r',
                            'R'
                        )
                    ) addMark = true
                    else if (anchorNote == 'f' && noteChar in listOf(
                            'd',
                            'D',
                            'r',
                            'R',
                            'm',
                            'M'
                        )
                    ) addMark = true
                    else if (anchorNote == 's' && noteChar !in listOf(
                            's',
                            'S',
                            'l',
                            'L',
                            't',
                            'T'
                        )
                    ) addMark = true
                    else if (anchorNote == 'l' && noteChar !in listOf('l', 'L', 't', 'T')) addMark =
                        true
                    else if (anchorNote == 't' && noteChar !in listOf('t', 'T')) addMark =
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
                midiPitch.markers = nextComment.toList() // drop comments to next note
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

    private var currentJob: Job? = null
    /**
     * SupervisorJob keeps a failed child from cancelling the scope or its siblings.
     */
    private val solfaScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    var nextTIndex = -1
    var nextNIndex = -1
    var nextLIndex = -1
    var inGroup = false
    var templateString = ""

    private val meta: MutableMap<String, String> = LinkedHashMap()
    private val lyricsComment: MutableList<String> = ArrayList()
    private val prefs: Settings = provideSettings()

    private val measurePatterns =
        mapOf(
            "2" to MeasurePattern(4, 2, 2),
            "3" to MeasurePattern(3, 2, 2),
            "4" to MeasurePattern(4, 4, 2),
            "6" to MeasurePattern(6, 1, 2),
            "12" to MeasurePattern(12, 1, 2),
        )

    private var smartLyricsType = "L"

    /**
     * Text outside the matches is kept unchanged.
     */
    fun parseNoteSplit(input: String): String =
        REGEX_NOTE_SPLIT.replace(input) { parseNoteSplitReplacement(it) }

    // Rewrites a "${D:...}" block with its nested braces encoded
    private fun encodeDBlock(m: MatchResult): CharSequence {
        return "\${D:" + encodeNestedBraces(m.groupValues[1]) + "}"
    }

    //---------------------------- Parser
    suspend fun nextTimeUnitObject(
        accumulator: MutableList<TimeUnitObject>
    ) {
        val prev = accumulator.lastOrNull()
        // Counters start at -1 and are bumped before use, so the first template, note and lyric
        // read index 0. When templates run out, the whole accumulator is handed over and the
        // recursion stops.
        nextTIndex++
        if (templates.getOrNull(nextTIndex) == null) {
            sharedScreenModel.updateFullTUOList(accumulator)
            return
        }
        val currTemplate = templates[nextTIndex]
        // The unit is chained to the previous one so that state can carry over from it.
        val currTimeUnitObject = TimeUnitObject(currTemplate, prev, voiceNotes.size)
        if (prev == null) {
            // Only the first unit takes the song key. Later units inherit the previous unit's
            // transposeOldKey.
            currTimeUnitObject.oldKey = sharedScreenModel.songKey.value
        } else {
            currTimeUnitObject.oldKey = prev.transposeOldKey
        }
        val tArray = currTemplate.template.toCharArray()
        var n = '0'
        tArray.forEachIndexed { tIndex, char ->
            when (char) {
                '(', '[' -> {
                    // An opening bracket takes one lyric slot for the whole group. Notes inside
                    // the group then take none.
                    nextLIndex++
                    if (stanzaLyrics.size > nextLIndex) {
                        currTimeUnitObject.addLyrics(stanzaLyrics[nextLIndex])
                    }
                    // inGroup is a field, so a group left open at the end of one template still
                    // holds back lyrics in the next template.
                    inGroup = true
                }
                ')', ']' -> inGroup = false
                'D', 'd' , 'R', 'r',
                'M', 'm', 'F', 'f',
                'S', 's', 'L', 'l',
                'T', 't' -> {
                    nextNIndex++
                    if (!inGroup) {
                        // Outside a group, each note takes its own lyric slot, kept in step with
                        // the note index.
                        nextLIndex++
                        if (stanzaLyrics.size > nextLIndex) {
                            currTimeUnitObject.addLyrics(stanzaLyrics[nextLIndex])
                        }
                    }
                    voiceNotes.forEachIndexed { voice, pOneVoiceNote ->
                        currTimeUnitObject.addNote(voice, pOneVoiceNote.oneVoiceNote, nextNIndex, n)
                        voiceMarkers[voice]?.get(nextNIndex)?.let {
                            currTimeUnitObject.addVoiceMarker(voice, it)
                        }
                    }
                    // Reset after every note, so each addNote call gets '0'.
                    n = '0'
                }
                'Z', 'z', 'w' -> {
                    voiceNotes.forEachIndexed { voice, _ ->
                        currTimeUnitObject.addBlank(voice, char)
                    }
                }
                '.', ',' -> {
                    // 1. Check if all voices are silent to source character index 'nextNIndex' in voiceNote object.
                    val allVoicesAreSilent = voiceNotes.indices.all { v ->
                        isSilentNote(noteAt(v, nextNIndex))
                    }
                    // 2. Check if the previous char is z or Z.
                    val prevChar = tArray.getOrNull(tIndex - 1)
                    // When every voice is silent, a marker is kept only if it follows an explicit
                    // z or Z.
                    val prevIsExplicitZ = prevChar?.lowercaseChar() == 'z'
                    // 3. If all are silent and prev char is not z,
                    //    then skip add marker.
                    if (allVoicesAreSilent && !prevIsExplicitZ) {
                        return@forEachIndexed
                    }
                    // Before any note exists in this unit, the marker belongs to the unit, not to
                    // a voice.
                    if (currTimeUnitObject.tuNotes.isEmpty()) {
                        currTimeUnitObject.addMarker(char)
                        return@forEachIndexed
                    }
                    voiceNotes.forEachIndexed { v, _ ->
                        // 1. Index 0 always passes.
                        val passRule = v == 0 || run {
                            // 2. Skip voices whose current and next notes are both silent.
                            if (isSilentNote(noteAt(v, nextNIndex)) &&
                                isSilentNote(noteAt(v, nextNIndex+1))
                            ) false else true
                        }
                        // Voice 0 always gets the marker. Other voices get it only if their
                        // current or next note is not silent.
                        if (passRule) currTimeUnitObject.addMarkerForVoice(char, v)
                    }
                }
                '-' -> {
                    val prev = tArray.getOrNull(tIndex - 1)
                    val next = tArray.getOrNull(tIndex + 1)
                    // A dash between '.' and ',' becomes a space.
                    val charToInsert = if (prev == '.' && next == ',') ' ' else '-'

                    voiceNotes.forEachIndexed { voice, _ ->
                        val noteToCheck = voiceNotes
                            .getOrNull(voice)?.oneVoiceNote
                            ?.getOrNull(nextNIndex)?.note
                            ?.trim()?.lowercase()
                        // A missing, empty or z note on any voice but the first is held as 'z'
                        // instead.
                        val mustBeZ = voice != 0 &&
                                (noteToCheck.isNullOrEmpty() ||
                                        noteToCheck.startsWith("z"))
                        if (mustBeZ) {
                            currTimeUnitObject.addBlank(voice, 'z')
                        } else currTimeUnitObject.addBlank(voice, charToInsert)
                    }
                }
            }
        }
        // Publishing runs on Main, one unit at a time, before the next template is parsed.
        withContext(Dispatchers.Main) {
            addTimeUnitObject(accumulator, currTimeUnitObject)
        }
        nextTimeUnitObject(accumulator)
    }

    //---------------------------- Main entry point
    fun loadSolfa() {
        // The path is read before reset, which could otherwise change what is current.
        val path = sharedScreenModel.currentPlayed()
        sharedScreenModel.reset()
        parse(path)
    }

    fun loadNextInPlaylist() {
        val list = sharedScreenModel.playlist.value
        if (list.isNotEmpty()) {
            sharedScreenModel.playNext()
            loadSolfa()
        }
    }

    fun loadFile() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val setting = SaveSettings()
        scope.launch { mg.dot.pelvoro.solfa.loadFile(this@Solfa, setting, scope) }
    }

    fun resetShared() {
        sharedScreenModel.reset()
    }

    fun parse(sourceFile: String) {
        // Cancel any parse still running so an older file cannot keep writing into the shared
        // lists and screen state after this one starts.
        val previous = currentJob
        previous?.cancel()
        currentJob = solfaScope.launch {
            // The cancelled parse shares this parser's lists: wait until it has stopped.
            previous?.join()
            sharedScreenModel.setParsing(true)
            try {
                // A read failure becomes an empty list, so it is judged by the metadata check
                // below instead of escaping the coroutine.
                val lines = try {
                    fileRepository.readFileLines(sourceFile)
                } catch (e: Exception) {
                    println("Opening $sourceFile raised exception {${e.message}")
                    emptyList()
                }

                // This returns before anything is cleared, so the previously parsed song stays
                // loaded. The finally block still clears the parsing flag.
                if (!hasRequiredM0Metadata(lines)) {
                    withContext(Dispatchers.Main) {
                        showMissingMetadata(this@Solfa)
                    }
                    return@launch
                }

                currentFile = sourceFile
                val contentString = lines.joinToString("\n")
                sharedScreenModel.setFileContent(contentString, sourceFile)

                stanzaTexts.clear()
                templates.clear()
                voiceNotes.clear()
                stanzaLyrics.clear()
                globalDComments.clear()
                meta.clear()

                // Resetting the first pitch is enough to reset the shared pitch state
                if (pitches.isNotEmpty()) {
                    pitches[0].reset()
                }
                pitches.clear()
                refrainBeginsAt = -1
                refrainEndsAt = -1
                refrainMaxStanza = -1
                unparsedNote.clear()
                voiceMarkers.clear()
                templateString = ""

                nextTIndex = -1
                nextNIndex = -1
                nextLIndex = -1
                lyricsComment.clear()

                // if no stanza is selected while a file is opened
                if (sharedScreenModel.stanza.value == 0 ) {
                    sharedScreenModel.setStanza(1)
                }

                sharedScreenModel.setNbStanzas(0)
                TimeUnitObject.hasMarker(false)
                TimeUnitObject.nbBlock = 0
                TimeUnitObject.sep1 = ""
                for (line in lines) {
                    parseOneLine(line)
                }

                // Note lines are only collected during the line loop and preloaded once every line
                // has been read.
                var it = unparsedNote
                for (n in it) {
                    preloadN(n)
                }
                val localAccumulator = mutableListOf<TimeUnitObject>()
                try {
                    withContext(Dispatchers.Main) {
                        parseClear(this@Solfa)
                    }
                    // If this throws, the error is only logged, and whatever the accumulator holds
                    // is still used for lyrics and the MIDI file.
                    nextTimeUnitObject(localAccumulator)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    println("Erreur parseScope Solfa:150 : ${e.message} iter: ${TimeUnitObject.nbBlock}")
                }
                attachLyricsToPitches(localAccumulator)
                // Order by tick, then by voice, so notes sounding together reach the writer in a
                // fixed voice order.
                val sortedPitches = pitches.sortedWith(compareBy({ it.tick }, { it.voiceNumber }))
                val midiWriter: MidiWriterKotlin = MidiWriterKotlin(fileRepository)
                val markers = finalizeMarkers(localAccumulator, sharedScreenModel)
                // The key comes from the screen model, then the "C" metadata entry, and falls back
                // to "C".
                midiWriter.process(sortedPitches, markers, sharedScreenModel.songKey.value.ifEmpty { meta["C"] ?: "C" })
                midiWriter.save("whawyd3.mid")
                // The player opens the file only after the save above has written it.
                withContext(Dispatchers.Main) {
                    sharedScreenModel.loadNewSong("whawyd3.mid")
                }

                val allowed = sharedScreenModel.allowedStanzas.value
                val currentStz = sharedScreenModel.stanza.value
                // If the current stanza is not allowed, switch to the first allowed one. With no
                // allowed list, a stanza of 0 becomes 1.
                if (currentStz !in allowed && allowed.isNotEmpty()) {
                    sharedScreenModel.setStanza(allowed.first())
                }
                else if (currentStz== 0) {
                    sharedScreenModel.setStanza(1)
                }
            } finally {
                sharedScreenModel.setParsing(false)
            }
        }
    }

    fun generateMidiFile( bpm: Float,outputPath: String, transpI: Int) {


        // Waits for any earlier parse, build or generation still running before launching a new one.
        val previous = currentJob

        currentJob = solfaScope.launch {
            previous?.join()
            //////////////////////////  LOOP LOGIC FOR ALL STANZAS  //////////////////////////
            val nbStanzas = sharedScreenModel.nbStanzas.value.takeIf { it > 0 } ?: 1
            val currentTuoList = sharedScreenModel.tuoList.value

            // Snapshot immuable des notes/meta (sans lyrics)
            val basePitches = pitches.filter { it.metaType != 5 }.map { it.copy() }
            val baseMarkers = sharedScreenModel.fullMarkers

            val loopedPitches = mutableListOf<MidiPitch>()
            val loopedMarkers = mutableListOf<MidiMarkers>()
            val midiWriter = MidiWriterforEXport(fileRepository)
            //calcul temps global
            val totalGridsInStanza = currentTuoList.size
            // One grid is 60 ticks. This leading blank of 60 ticks shifts every grid index by 1.
            val initialBlankTicks = 60L
            var currentTickOffset = initialBlankTicks
            var currentGridOffset = (initialBlankTicks / 60).toInt()

            for (stanza in 1..nbStanzas) {
                // Appliquer les lyrics de cette strophe à `pitches`
                attachLyricsToPitches(currentTuoList, stanza)
                // attachLyricsToPitches rewrites the lyric entries (metaType 5) in pitches, so
                // they are read again after every call and copied before the next stanza replaces
                // them.
                val stanzaLyrics = pitches.filter { it.metaType == 5 }.map { it.copy() }
                val stanzaPitches = basePitches.map { it.copy() } + stanzaLyrics

                // Remplace DC/Segno en générant une timeline complète
                val (expandedPitches, expandedMarkers) = midiWriter.expandDaCapoAndSegno(
                    initialPitches = stanzaPitches,
                    initialMarkers = baseMarkers
                )
                // Décalage de ticks pour chaque pitch de cette strophe
                for (p in expandedPitches) {
                    val shifted = p.copy().apply {
                        tick += currentTickOffset.toInt()
                        // Gives each shifted pitch its own metaBytes array instead of the one
                        // referenced by the expanded pitch.
                        metaBytes = metaBytes.copyOf()
                    }
                    loopedPitches.add(shifted)
                }
                //Décallage des marqueurs
                for (m in expandedMarkers) {
                    val shifted = m.copy(
                        timestamp = m.timestamp + currentTickOffset,
                        gridIndex = (m.gridIndex ?: 0) + currentGridOffset
                    )
                    loopedMarkers.add(shifted)
                }
                //calcul des offset pour la strophe suivante (avec silence adaptatif)
                val lastNoteGrid = expandedPitches
                    .filter {
                        // Only real notes count here: metaType 0 or below with a non-empty pitch.
                        it.metaType <= 0 &&
                                it.pitch.length > 0
                    }
                    .maxOfOrNull { it.tick / 60 }

                val maxGridFromMarkers = expandedMarkers.maxOfOrNull { it.gridIndex ?: 0 }
                val maxGridFromPitches = expandedPitches.maxOfOrNull { it.tick / 60 }

                // A stanza never spans fewer grids than tuoList has, so trailing rests are kept.
                val maxStanzaGrid = maxOf(
                    maxGridFromMarkers ?: 0,
                    maxGridFromPitches ?: 0,
                    totalGridsInStanza - 1
                )
                val stanzaGridCount = maxStanzaGrid + 1

                // Between stanzas the next one starts a fixed gap after the last sounding note's
                // grid. For example, last note at grid 30 in 3/4 gives 33 grids, or 1980 ticks.
                // The last stanza, or one with no notes, keeps its full grid count.
                val totalGridWithGap = if (stanza < nbStanzas && lastNoteGrid != null) {
                    val measureInt = sharedScreenModel.measureInt.value.takeIf { it > 0 } ?: 4
                    // The gap is 4 grids for 2, 4, 8 or 10 beats per measure, 3 grids for 3, 6, 9
                    // or 12, and 4 otherwise.
                    val gapNoires = when (measureInt) {
                        2, 4, 8, 10 -> 4
                        3, 6, 9, 12 -> 3
                        else -> 4
                    }
                    lastNoteGrid + gapNoires
                } else {
                    stanzaGridCount
                }

                val stanzaTickDuration = totalGridWithGap * 60L

                currentGridOffset += totalGridWithGap
                currentTickOffset += stanzaTickDuration
            }

            // Restauration de l’état courant des pitches (sans lyrics)
            pitches.clear()
            // pitches is left holding the lyrics of the stanza shown in the UI, not the last one
            // looped.
            pitches.addAll(basePitches)

            // Appliquer les lyrics de la strophe affichée en UI
            val stanza = sharedScreenModel.stanza.value.takeIf { it > 0 } ?: 1
            attachLyricsToPitches(currentTuoList, stanza)

            //////////////////////////  END LOOP LOGIC  //////////////////////////

            // 1️⃣ Trier UNE SEULE FOIS les pitches
            val sortedPitches = loopedPitches.sortedWith(
                compareBy({ it.tick }, { it.voiceNumber })
            )

            // 2️⃣ Récupérer les réglages
            val songInstruments = mapOf(
                1 to (prefs.getInt("voice_instrument", 0)),
                2 to (prefs.getInt("voice_instrument", 0)),
                3 to (prefs.getInt("voice_instrument", 0)),
                4 to (prefs.getInt("voice_instrument", 0))
            )
            // Each entry is parsed as a float, truncated and clamped to 0..127. Missing or
            // unparsable entries become 127, so "100.7,abc" gives 100, 127, 127, 127.
            val voiceVols =prefs.getString("voices_volumes", "127,127,127,127")
            val voiceVolList = voiceVols.split(",")
            val songVolumes = mapOf(
                1 to (voiceVolList.getOrNull(0)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127),
                2 to (voiceVolList.getOrNull(1)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127),
                3 to (voiceVolList.getOrNull(2)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127),
                4 to (voiceVolList.getOrNull(3)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127)
            )

            // 3️⃣ Préparer la clé transposée


            val originalKey = sharedScreenModel.songKey.value
            val transposedKey = Transpose.soundingKey(originalKey, transpI)

            // 4️⃣ BPM de départ


            val bpmFromMeta = meta["p"]?.toFloatOrNull() ?: bpm

            // A parseable "p" meta value takes precedence over the bpm argument.
            midiWriter.process(
                pitches = sortedPitches,
                markers = loopedMarkers, // ← marqueurs boucle
                initialBpm = bpmFromMeta,  // ← BPM initial
                voiceInstruments = songInstruments,
                voiceVolumes = songVolumes,
                initialKey = transposedKey
            )


            midiWriter.save(outputPath)


        }
    }

    fun justBuild(sourceFile: String, sourceContent: String) {
        currentFile = sourceFile
        // Cancellation only takes effect at the old job's next suspension point, so it may still
        // be running briefly.
        val previous = currentJob
        previous?.cancel()

        currentJob = solfaScope.launch {
            // The cancelled job shares this parser's lists: wait until it has stopped.
            previous?.join()
            val lines = try {
                fileRepository.readFileLines(sourceFile)
            } catch (e: Exception) {
                // A failed read continues as an empty file, so state is still cleared and an empty
                // result is produced.
                println("Opening ${sourceFile} raised exception {${e.message}"); listOf<String>()
            }
            val concatenateLines = lines.joinToString("\n")
            sharedScreenModel.setFileContent(concatenateLines, sourceFile)
            stanzaTexts.clear()
            templates.clear()
            voiceNotes.clear()
            stanzaLyrics.clear()
            meta.clear()
            globalDComments.clear()
            // Reset has to happen before clear, while an instance is still available to call it
            // on.
            if(pitches.isNotEmpty()) pitches[0].reset()
            pitches.clear()
            refrainBeginsAt = -1
            unparsedNote.clear()
            voiceMarkers.clear()
            templateString = ""
            nextTIndex = -1
            nextNIndex = -1
            nextLIndex = -1
            lyricsComment.clear()
            TimeUnitObject.hasMarker(false)
            TimeUnitObject.nbBlock = 0
            TimeUnitObject.sep1 = ""


            for (line in lines) {
                parseOneLine(line)
            }

            // Note lines run only after every line is parsed, so they see all templates and
            // metadata.
            for(noteLine in unparsedNote) preloadN(noteLine)
            val localAccumulationMirror: MutableList<TimeUnitObject> = mutableListOf()

            try {
                // On s'assure que justBuildClear est bien appelé sur le Main Thread
                withContext(Dispatchers.Main) {
                    justBuildClear(this@Solfa)
                }

                // An exception here or in justBuildClear is only logged; lyrics and MIDI output still
                // proceed with the pitches built so far.
                nextTimeUnitObject(localAccumulationMirror)



            } catch (e: Exception) {
                if (e is CancellationException) throw e
                println("Erreur parseScope Solfa:150 : ${e.message} iter: ${TimeUnitObject.nbBlock}");
            }

            attachLyricsToPitches(localAccumulationMirror)
            // 1. On trie les notes par tick, puis par voix
            val sortedPitches = pitches.sortedWith(compareBy({ it.tick }, { it.voiceNumber }))

            // 2. On prépare le MidiWriter avec les marqueurs de cette construction
            val midiWriter = MidiWriterKotlin(fileRepository)

            val markers = finalizeMarkers(localAccumulationMirror, sharedScreenModel)
            // Tonalité affichée, sinon celle des métadonnées, sinon "C"
            val originalKey = sharedScreenModel.songKey.value.ifEmpty { meta["C"] ?: "C" }

            // 3. Exécution directe de la logique d'écriture
            midiWriter.process(sortedPitches, markers, originalKey)

            // 4. Sauvegarde physique
            midiWriter.save("whawyd3.mid")



        }

    }

    // Saves an edited TUO score: reads the file, updates its template and marker lines,
    // then writes the result to a temporary file and rebuilds it.
    suspend fun saveTUOEdit(editState: TUOEditState) {
        //--save it!
        println(editState)

        val filePath = currentFile
        if (currentFile.isBlank()) return
        val fileContent = expandInclusions(filePath)
        val lines = fileContent.split("\n").toMutableList()
        val targetIdx = editState.tuoIndex

        // 1. Chercher les lignes T0 / U0 (ou N1-N4) content
        val t0Idx = lines.indexOfFirst { it.startsWith("T0:") }
        val u0Idx = lines.indexOfFirst { it.startsWith("U0:") }
        val idxS = lines.indexOfFirst { it.startsWith("N1") }
        val idxA = lines.indexOfFirst { it.startsWith("N2") }
        val idxT = lines.indexOfFirst { it.startsWith("N3") }
        val idxB = lines.indexOfFirst { it.startsWith("N4") }

        var noteS = if (idxS != -1) lines[idxS] else ""
        var noteA = if (idxA != -1) lines[idxA] else ""
        var noteT = if (idxT != -1) lines[idxT] else ""
        var noteB = if (idxB != -1) lines[idxB] else ""

        //lyrics refresh for T0
        val currentStanza = sharedScreenModel.stanza.value.toInt() // Convertir en entier
        val lyrIdx = lines.indexOfFirst {
            // Lyrics for the current stanza may sit on either an E or a Y line, for example "E2:"
            // or "Y2:" for stanza 2.
            Regex("^[EY]$currentStanza:").containsMatchIn(it)
        }
        val lyrics = lines.getOrElse(lyrIdx) { "" }
        val content = smartYLyrics(lyrics)
            .substringAfter(":")
        val indexedLyrics = content
            .split('_', ' ', '/')
            .filter { it.isNotBlank() }
            .toMutableList()

        val measureString = sharedScreenModel.measure.value
        var templateString = ""
        // When both exist, T0 wins as the line replaced at the end.
        templateString = if (t0Idx != -1) lines[t0Idx] else if (u0Idx != -1) lines[u0Idx] else ""
        var templateIndices = if (t0Idx != -1) t0Idx else if (u0Idx != -1) u0Idx else 0


        //convert U0 to a sort of T0
        var newLigneT = ""
        // U0 is rewritten into parsed symbols only when the file has no T0 line.
        if (t0Idx == -1) {
            if (u0Idx == -1) {
                println("Aucune ligne T0 ou U0 trouvée dans le fichier")
                return
            }
            val fullLine = lines[u0Idx]
            val afterU0 = fullLine.substringAfter("U0:")

            // Détecter le blankPrefix
            val blankPrefixRegex = Regex("^(.*?z)([0-9A-Z_+\\-]+)(:)")
            val match = blankPrefixRegex.find(afterU0)

            val blankPrefix = if (match != null) {
                val silence = editState.silentDuration
                // A silentDuration of "-1" keeps the original prefix. Any other value replaces
                // only the duration token.
                if (silence == "-1") match.value else {
                    val matchInfos = "voici " + match.groups.joinToString(",") { it?.value ?: "" }
                    println(matchInfos)
                    val flag = match.groups[1]?.value ?: ""
                    val sep = match.groups[3]?.value ?: ":"
                    flag + silence + sep
                }
            } else afterU0.substringBefore(":") + ":"


            val body = if (match != null) afterU0.substring(match.value.length) else afterU0.substringAfter(":")

            // Takes the numerator of the measure, e.g. "3/4" gives 3. A non-numeric value falls
            // back to 4.
            val measure = measureString.split("/")[0].toIntOrNull() ?: 4
            val parser = ParseULine(body, measure)
            val symboles = parser.parsed()

            newLigneT = "U0:" + blankPrefix + symboles
            lines[u0Idx] = newLigneT
        }

        // If T0 exists it is read here; otherwise this reads the U0 line already rewritten above.
        val templateSource = if (t0Idx != -1) lines[t0Idx] else lines[u0Idx]
        val templatArray = templateToArray(templateSource)

        val markerClean = editState.marker
        // Matches "Do dia G" or "Dô dia Bb" in any case and turns it into "${c:G}" or "${c:Bb}".
        // Any other marker is reformatted word by word.
        val modulaRegex = Regex("^\\s*D(ô|o)?\\s*dia\\s*(C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B)\\s*$", RegexOption.IGNORE_CASE)

        val match = modulaRegex.find(markerClean)
        val newMarker = if (match != null) {
            val lettre = match.groupValues[2]
            "\${c:$lettre}"
        } else {
            markerClean.split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .joinToString(" ") { saveTUOEditPart(it) }
        }

        val updatedSource = updateSourceLines(lines, templatArray, targetIdx, editState)
        val markerUpdated = updateMarkerSource(
            if (t0Idx != -1) lines[t0Idx] else lines[u0Idx],
            targetIdx,
            newMarker,
            editState
        )
        // The numerator of the measure, e.g. "12/8" gives 12. A non-numeric value falls back to 4.
        val templateUpd = reconstructIt(markerUpdated, measureString.split("/")[0].trim().toIntOrNull() ?: 4)
        println("Re-formater:: $templateUpd")

        // Remplace la ligne T0 ou U0 dans updatedSource
        if(templateString!="") updatedSource[templateIndices] = templateUpd

        val finalString = updatedSource.joinToString("\n")

        val tempDir = System.getProperty("java.io.tmpdir") ?: ""
        val fileName = filePath.substringAfterLast('/')
        // The edit goes to a temp file with the same name, so the source file on disk is left
        // unchanged.
        val currentTempFile = File(tempDir, fileName)
        currentTempFile.deleteOnExit()

        val normalizedTempDir = File(tempDir).absolutePath
        val originalFilePath = if (filePath.startsWith(normalizedTempDir)) filePath else ""
        currentTempFile.writeBytes(finalString.toByteArray(Charsets.UTF_8))

        // justBuild updates the shared screen model, so it runs on the main dispatcher.
        withContext(Dispatchers.Main) {
            justBuild(currentTempFile.absolutePath, finalString)
        }
        currentJob?.join()
    }

    /**
     * Résout les directives d'inclusion (ex: I0:fichier.tuo) en insérant les lignes référencées.
     * Supporte les filtres Regex après le deuxième symbole ":".
     */
    private suspend fun expandInclusions(filePath: String): String {
        // Include tags are replaced by the lines of the included file, and any text around them on
        // the same line is kept. Tags inside included content are not expanded again.
        val result = StringBuilder()
        
        // Dossier relatif pour la résolution
        val lastSlash = filePath.lastIndexOf('/')
        val directory = if (lastSlash != -1) filePath.substring(0, lastSlash + 1) else ""
        
        // Lecture sécurisée du fichier source
        val myLines = try {
            fileRepository.readFileLines(filePath)
        } catch(e: Exception) {
            // If the source file cannot be read, the whole result becomes this one comment line
            // instead of an exception.
            return "// Erreur lecture: $filePath"
        }
        
        // Compilation sécurisée de la regex
        val inclusionRegex = try {
            // A tag ends at the first space or line break, so a filter pattern cannot contain
            // spaces.
            Regex("""I\d+:[^ \n\r]+""")
        } catch(e: Exception) {
            return "// Erreur regex inclusion: ${e.message}"
        }
        
        for (line in myLines) {
            val matches = inclusionRegex.findAll(line).toList()
            if (matches.isNotEmpty()) {
                val lineBuilder = StringBuilder()
                var lastIndex = 0
                for (match in matches) {
                    lineBuilder.append(line.substring(lastIndex, match.range.first))
                    
                    try {
                        val fullTag = match.value // ex: I1:sub/file.tuo:^:
                        // With limit 3, any further colons stay in the filter pattern. For
                        // example, "I1:sub/file.tuo:^:" gives "I1", "sub/file.tuo" and "^:".
                        val parts = fullTag.split(":", limit = 3)
                        if (parts.size < 2) {
                            lastIndex = match.range.last + 1
                            continue
                        }
                        
                        val fileName = parts[1].trim()
                        // Names are resolved against the including file's directory, so empty
                        // names and names containing ".." are refused.
                        if (fileName.isEmpty() || fileName.contains("..")) { // Sécurité anti cross-directory
                             lineBuilder.append("// Chemin d'inclusion interdit: $fileName")
                             lastIndex = match.range.last + 1
                             continue
                        }
                        
                        val fullPath = directory + fileName
                        val rawIncludedContent = fileRepository.readFileLines(fullPath)
                        
                        // Application du filtre si présent (parts[2] contient la pattern regex)
                        if (parts.size > 2 && parts[2].isNotEmpty()) {
                            val regexIgnoreString = parts[2]
                            // An invalid pattern falls back to dropping lines that start with ":".
                            val ignoredLinesRegex = try { Regex(regexIgnoreString) } catch(_:Exception) { Regex("^:") }
                            
                            val filteredLines = rawIncludedContent.filter { incLine ->
                                // Ignore la ligne si elle correspond au filtre regex
                                ignoredLinesRegex.find(incLine) == null
                            }
                            lineBuilder.append(filteredLines.joinToString("\n"))
                        } else {
                            lineBuilder.append(rawIncludedContent.joinToString("\n"))
                        }
                    } catch(e: Exception) {
                         // If one include fails, only that tag is replaced by the error, and the
                         // rest of the line is still processed.
                         lineBuilder.append("// Erreur inclusion: ${e.message}")
                    }
                    
                    lastIndex = match.range.last + 1
                }
                lineBuilder.append(line.substring(lastIndex))
                result.append(lineBuilder.toString()).append("\n")
            } else {
                result.append(line).append("\n")
            }
        }
        
        // This removes the final newline and also any trailing whitespace of the last line.
        return result.toString().trimEnd()
    }

    // --- Logique TUO adaptée pour le modèle de données ---

    private fun updateSourceLines(lines: MutableList<String>, fragments: List<String>, targetIdx: Int, editState: TUOEditState): MutableList<String> {
        // The list is changed in place, and the same instance is returned.
        updateNotesInLines(lines, fragments, targetIdx, editState)
        // Lyrics: only the stanzas whose syllable was changed; the cell's syllable is the one after
        // the syllables of the cells before it (the list's first entry is no cell). A Y line is
        // written back as the E line it reads as, so its syllables can be addressed.
        editState.lyricsByStanza.forEach { (stanza, text) ->
            if (text.trim() == editState.originalLyricsByStanza[stanza]?.trim()) return@forEach
            val yIdx = lines.indexOfFirst { it.startsWith("Y$stanza:") }
            if (yIdx != -1) lines[yIdx] = "E$stanza:" + smartYLyrics(lines[yIdx].substringAfter(":")).replace(" _", " ").replace("-_", "_")
            val syllableIdx = sharedScreenModel.tuoList.value.drop(1).take(targetIdx)
                .sumOf { tuo -> tuo.lyricsAsMultiString(stanza).split(Regex("\\s+")).count { it.isNotBlank() } }
            updateLyricsInLines(lines, fragments, syllableIdx, editState.copy(lyricsByStanza = mapOf(stanza to text.trim().removeSuffix("-"))))
        }
        return lines
    }

    /**
     * For each stanza, only the first line starting with "Y" or "E", the stanza number and ":" is
     * edited. A stanza with no such line is skipped.
     */
    private fun updateLyricsInLines(lines: MutableList<String>, fragments: List<String>, targetIdx: Int, editState: TUOEditState) {
       editState.lyricsByStanza.forEach { (stanzaNum, newSyllable) ->
           val lineIdx = lines.indexOfFirst { it.matches(Regex("^[YE]$stanzaNum:.*")) }
           
           if (lineIdx != -1) {
               val currentLine = lines[lineIdx] // Format attendu: Y0:text...
               val prefix = currentLine.substringBefore(":") + ":"
               val body = currentLine.substringAfter(":")
               
               // Découpage qui garde les séparateurs et les espaces pour pouvoir reconstruire la ligne
               val tokens = tokenizeLyricsPreserving(body)
               
               // Indices des tokens qui sont des syllabes textuelles (ni marqueur "${...}", ni séparateur "/")
               val textTokenIndices = tokens.indices.filter { !tokens[it].startsWith("${'$'}{") && !tokens[it].startsWith("/") && tokens[it].trim() != "_" && tokens[it].isNotBlank() }
               
               tokens.forEachIndexed { i, _ ->
                   val isTarget = if (textTokenIndices.contains(i)) " (Syllabe)" else " (Structure)"
               }
               
               // On remplace la targetIdx-ème syllabe textuelle
               if (targetIdx < textTokenIndices.size) {
                   // targetIdx counts only syllables. For example, "la ${x}/lo " gives the indices
                   // [0, 3], and targetIdx 1 replaces "lo ". An index past the end leaves the line
                   // unchanged.
                   val idxToReplace = textTokenIndices[targetIdx]
                   // The replaced token's trailing spaces are kept after the new syllable.
                   tokens[idxToReplace] = newSyllable + tokens[idxToReplace].takeLastWhile { it.isWhitespace() }
               }
               
               // Reconstruit
               val reconstructed = tokens.joinToString("")
               lines[lineIdx] = prefix + reconstructed
           }
       }
    }
    
    // Tokenizer qui préserve les espaces
    private fun tokenizeLyricsPreserving(input: String): MutableList<String> {
        val result = mutableListOf<String>()
        // Regex: Marqueur | Séparateur | Marque de syllabe | Syllabe+Espaces suivants | Espaces isolés
        
        val regex = Regex("""(\$\{.*?\}\s*)|(/\s*)|(_\s*)|([^\s/_]+(?:\s+|))|(\s+)""")
        
        for (match in regex.findAll(input)) {
            result.add(match.value)
        }
        return result
    }
    // Fonction pour RE-ECRIRE les notes en pointant
    // directement leur tuoIndex absolu
    private fun updateNotesInLines(
        lines: MutableList<String>,
        fragments: List<String>, // Ta source unique
        targetIdx: Int,
        editState: TUOEditState
    ) {
        // --- CAS SPÉCIAL : N0 (TUO) ---
        // On intercepte AVANT toute autre logique de notes
        if (editState.tuoIndex == 9999) {
            // On délègue l'ajout sur les grilles à la fonction dédiée
            AddOrRemoveGridActionOnNotes(lines, editState)
            // On quitte immédiatement pour ignorer le reste du processus
            return
        }

        val notesByVoice = editState.notesByVoice
        val originalNotes = editState.originalNotes
        val templateFragment = editState.templateFragment
        val templateCleanSilent = templateFragment.replace(Regex("[()]"), "")

        for (voiceNum in 0..3) {
            val linePrefix = "N${voiceNum + 1}:"
            // Only the first line starting with the prefix is edited, and a voice with no such
            // line is skipped.
            val lineIdx = lines.indexOfFirst { it.startsWith(linePrefix) }

            if (lineIdx != -1) {
                val currentLine = lines[lineIdx]
                val prefix = currentLine.substringBefore(":") + ":"
                val noteBody = currentLine.substringAfter(":")
                val hasAnchor = noteBody.contains("#")
                val noteExpanded = expandNotes(noteBody.replace(Regex("\\s+"), ""))
                // réorganisation pour simplification
                val newNot = notesByVoice[voiceNum] ?: ""
                val oldNot = originalNotes[voiceNum] ?: ""
                // A voice is rewritten only when its new input differs from the original. An empty
                // new input leaves the line as it is.
                val isNoteModified = (newNot != oldNot)

                if (isNoteModified) {
                    val newNote = notesByVoice[voiceNum] ?: ""
                    if (newNote.isNotEmpty()) {
                        val inputClean = revertMusicalInput(newNote)
                        // Tokenizer : \\s# capture aussi un dièse précédé d'un espace
                        val tokenRegex = Regex("""#\S[',]*|\s#\S[',]*|/|\(|\)|\$\{[^\}]+\}|[drmfsltDRFSTzw][0-9'¹²³⁴⁵₁₂₃₄₅,]*|[-.―•]""")
                        // The line is rebuilt only from these tokens. Any character the regex does
                        // not match is lost when the line is written back.
                        val allTokens = tokenRegex.findAll(noteExpanded)
                            .map { it.value.trim() }
                            .filter { it.isNotEmpty() }
                            .toList()

                        val targetPointer = getNotePointer(fragments, targetIdx, currentLine)

                        // On déclare la liste qui va recevoir notre nouvelle phrase
                        val resultTokens = mutableListOf<String>()

                        // This counts notes and dashes as positions for comparison with
                        // targetPointer. Structural tokens never advance it.
                        var currentLogicalIdx = 0
                        var i = 0
                        // Indices des tokens (tirets/z) déjà consommés par une suppression
                        val consumedTokenIndices = mutableSetOf<Int>()
                        // boucle d'analyse des notes/tokens
                        while (i < allTokens.size) {
                            // Token déjà consommé : on le saute
                            if (i in consumedTokenIndices) {
                                // Consumed tokens are left out of the output but still advance the
                                // index when they are a note or dash. Later positions therefore
                                // still line up with targetPointer.
                                val token = allTokens[i]
                                val isSplitBlock = token.startsWith("\${") && token.endsWith("}")

                                // On compte le pointeur uniquement si ce n'est pas un bloc collé
                                if (token.matches(Regex("[drmfsltDRFSTzw].*|[-―]")) && !isSplitBlock) {
                                    currentLogicalIdx++
                                }
                                i++
                                continue
                            }
                            // 1. On récupère le token actuel
                            val token = allTokens[i]

                            // 2. On détecte si c'est un bloc collé (statut splitBlock)
                            val isSplitBlock = token.startsWith("\${") && token.endsWith("}")

                            // 3. LOGIQUE DE STRUCTURE
                            // On combine le contenu (#) et le statut (splitBlock)
                            val isStructural = token.contains("#") || token == "/" ||
                                    token == "(" || token == ")" || isSplitBlock

                            if (isStructural) {
                                // Les structures sont recopiées telles quelles
                                resultTokens.add(token)
                                i++
                                continue
                            }

                            // 4. LOGIQUE DE CIBLE
                            if (currentLogicalIdx == targetPointer) {
                                val originalToken = allTokens[i]

                                // A. COLLECTE DES DONNÉES
                                val rawUserTokens = tokenRegex.findAll(revertMusicalInput(newNot)).map { it.value.trim() }.toList()

                                // --- FILTRE D'AMINCISSEMENT ---
                                // On filtre la liste brute si le gabarit contient un tiret
                                val newUserTokens = if (editState.templateFragment.contains("-")) {
                                    // Maigreur : On ne garde que les notes pures (d, r, m...) et les parenthèses
                                    rawUserTokens.filter { it.matches(Regex("[drmfsltDRFSTzw\\(\\)].*")) }
                                } else {
                                    // When the template holds a dash, only notes and parentheses
                                    // from the new input survive. Dashes and dots typed by the
                                    // user are ignored.
                                    rawUserTokens // Légion : On garde tout
                                }
                                // On stocke aussi la version ANCIENNE COMPLETE (avec les rondes)
                                val oldUserTokens = tokenRegex.findAll(revertMusicalInput(oldNot)).map { it.value.trim() }.toList()

                                val firstNewNote = newUserTokens.firstOrNull { it.matches(Regex("[drmfsltDRFSTzw].*")) } ?: ""
                                val firstOldNote = oldUserTokens.firstOrNull { it.matches(Regex("[drmfsltDRFSTzw].*")) } ?: ""

                                val (_, newLvl) = parseNoteAndOctave(firstNewNote)
                                val (_, oldLvl) = parseNoteAndOctave(firstOldNote)
                                // Only the first note of each input sets the shift. For example,
                                // if the old input's first note parses to level 0 and the new one
                                // to level 1, octaveDiff is 1, and a file note at level 2 is
                                // rewritten at level 3.
                                val octaveDiff = newLvl - oldLvl

                                // On compte les tokens de l'ancien paquet à remplacer
                                val oldTokensForThisFragment = tokenRegex.findAll(revertMusicalInput(oldNot))
                                    .map { it.value.trim() }
                                    .filter { it.matches(Regex("[drmfsltDRFSTzw].*|[-―]")) }
                                    .toList()
                                // This many file tokens are skipped after the insertion, starting
                                // at the target token itself. Any non-structural token counts
                                // toward the skip, dots included, even though only notes and
                                // dashes were counted here.
                                val dynamicDeleteCount = oldTokensForThisFragment.size

                                // i does not move inside this loop. Every new note therefore takes
                                // its octave from allTokens[i], the target token, shifted by
                                // octaveDiff.
                                for (ut in newUserTokens) {
                                    // --- DÉTECTION DE SUPPRESSION ---
                                    // 1. On cherche si le token est suivi d'une flèche < dans l'input clean
                                    // Regex.escape pour que les caractères comme - ou # soient traités comme du texte
                                    val dropRegex = Regex(Regex.escape(ut) + "<")
                                    // The "<" search runs over the whole new input, so a single
                                    // "-<" anywhere marks every "-" in newUserTokens as dropped.
                                    // The same holds for "z" and "―".
                                    val isThisNoteDropped = dropRegex.containsMatchIn(revertMusicalInput(newNot))

                                    if (isThisNoteDropped) {
                                        // C'est un token que l'utilisateur veut supprimer.
                                        // 2. Seuls les tirets, z et ― sont concernés
                                        when (ut) {
                                            "-" -> (true)  // On garde
                                            "z" -> (true)  // On garde
                                            "―" -> (true)  // On garde
                                            else -> continue // On jette l'intrus (ex: une note soliste)
                                        }
                                        // 3. On cherche dans l'avenir du code source le prochain token tiret/z
                                        // qu'on n'a pas encore marqué comme consommé
                                        var foundDashIdx = -1
                                        for (lookAheadIdx in i until allTokens.size) {
                                            val lat = allTokens[lookAheadIdx]
                                            val latIsSplit = lat.startsWith("\${") && lat.endsWith("}")
                                            // Any token starting with z qualifies, octave marks
                                            // included, but split blocks and already-consumed
                                            // tokens never do.
                                            if ((lat.matches(Regex("[-―]")) || lat.startsWith("z")) &&
                                                (lookAheadIdx !in consumedTokenIndices) && !latIsSplit) {
                                                foundDashIdx = lookAheadIdx
                                                break
                                            }
                                        }

                                        // 4. On supprime ce tiret/z physiquement du code source final
                                        if (foundDashIdx != -1) {
                                            // A marked index is later skipped by the main loop and
                                            // by the skip loop below, without counting toward
                                            // skipped. If no dash or z lies ahead, the drop
                                            // removes nothing.
                                            consumedTokenIndices.add(foundDashIdx)
                                        }
                                        continue // On ne l'ajoute PAS à resultTokens
                                    }
                                    // 5. APPLICATION DU NOUVEAU TOKEN (Note ou Structure)
                                    // Les parenthèses sont recopiées telles quelles
                                    if (ut == "(" || ut == ")") {
                                        resultTokens.add(ut)
                                    }
                                    else {
                                        // On applique l'octave en PRÉSERVANT la base
                                        val processedToken = if (ut.matches(Regex("[drmfsltDRFSTzw].*"))) {
                                            // On va chercher le token original dans la ligne du fichier
                                            // allTokens[i] est la note exacte que l'utilisateur a cliquée !
                                            val (fileBase, fileLvl) = parseNoteAndOctave(allTokens[i])

                                            // On garde la BASE de la note saisie (ut), on ignore son octave
                                            val (uBase, _) = parseNoteAndOctave(ut)

                                            // On RECOLLE en partant de l'octave d'origine (fileLvl)
                                            uBase + formatOctave(fileLvl + octaveDiff)
                                        }
                                        else {
                                            ut // Les structures restent intactes
                                        }
                                        resultTokens.add(processedToken)

                                        // On incrémente le pointeur si on a ajouté une vraie note
                                        if (processedToken.matches(Regex("[drmfsltDRFSTzw].*|[-―]"))) {
                                            currentLogicalIdx++
                                        }

                                    }
                                } // FIN DU FOR
                                var skipped = 0
                                while (skipped < dynamicDeleteCount && i < allTokens.size) {
                                    if (i in consumedTokenIndices) {
                                        i++
                                        continue
                                    }

                                    val nextT = allTokens[i]
                                    val nextIsSplit = nextT.startsWith("\${") && nextT.endsWith("}")

                                    // On ignore les structures
                                    if (nextT.contains("#") || nextT == "/" || nextT == "(" || nextT == ")" || nextIsSplit) {
                                        // si le contexte (hasAnchor) ou un bloc collé est présent, on garde !
                                        if (hasAnchor || nextIsSplit) {
                                            resultTokens.add(nextT)
                                        }
                                    }
                                    else {
                                        // C'est la vieille note solitaire ou pleine de l'ancien fragment qu'on doit supprimer
                                        skipped++
                                    }
                                    i++
                                }

                                // This bump puts the index past targetPointer. Since the test is
                                // an equality, the replacement runs at most once per line.
                                currentLogicalIdx++
                            } else {
                                // Tokens non ciblés : recopie simple
                                resultTokens.add(token)
                                // Here every non-structural token advances the index, dots
                                // included.
                                currentLogicalIdx++
                                i++
                            }
                        }

                        // On écrase la ligne avec le texte final reconstruit
                        lines[lineIdx] = prefix + resultTokens.joinToString("")
                    }
                }

            }

        }
    }

    // Ajoute une note "d" après la dernière note de chaque voix quand le gabarit vaut "+"
    private fun AddOrRemoveGridActionOnNotes(lines: MutableList<String>, editState: TUOEditState) {
        for (voiceNum in 0..3) {
            val linePrefix = "N${voiceNum + 1}:"
            val lineIdx = lines.indexOfFirst { it.startsWith(linePrefix) }

            if (lineIdx != -1) {
                val currentLine = lines[lineIdx]
                val prefix = currentLine.substringBefore(":") + ":"
                val noteBody = currentLine.substringAfter(":")

                // This tokenizer matches the same tokens as the one in updateNotesInLines.
                val tokenRegex = Regex("""#\S[',]*|\s#\S[',]*|/|\(|\)|\$\{[^\}]+\}|[drmfsltDRFSTzw][0-9'¹²³⁴⁵₁₂₃₄₅,]*|[-.―•]""")
                val noteExpanded = expandNotes(noteBody.replace(Regex("\\s+"), ""))
                val allTokens = tokenRegex.findAll(noteExpanded)
                    .map { it.value.trim() }
                    .filter { it.isNotEmpty() }
                    .toMutableList()

                // --- LA LOGIQUE D'AJOUT FILTRÉE ---
                if (editState.templateFragment == "+") {
                    // On cherche la dernière note pure (on ignore les dièses d'octave et les structures)
                    val lastNoteIdx = allTokens.indices.reversed().firstOrNull { idx ->
                        val token = allTokens[idx]
                        // Dashes and dots count as the last note here, so the "d" can land after a
                        // dash.
                        !token.contains("#") && token != "/" && token != "(" && token != ")"
                    } ?: -1

                    // On a line holding only structures, or nothing, the "d" goes at the very end.
                    if (lastNoteIdx != -1) {
                        // On insère juste après cette note !
                        allTokens.add(lastNoteIdx + 1, "d")
                    } else {
                        // Ligne vide ? On met un d au bout
                        allTokens.add("d")
                    }
                }

                // The line is rewritten even when the template is not "+". Whitespace and
                // unmatched characters are dropped either way.
                lines[lineIdx] = prefix + allTokens.joinToString("")
            }

        }

    }

    private fun updateMarkerSource(
        templateLine: String, // Pass the single line, e.g. "z1:A|B"
        targetPointer: Int,
        initMarkerValue: String,
        editState: TUOEditState
    ): String {
        // --- 0. 9999 marks a grid add/remove action ---
        if (editState.tuoIndex == 9999) {
            return AddOrRemoveGridActionOnTemplate(templateLine, editState)
        }

        // --- Apply hairpin pending logic ---
        // A start hairpin enables pending, an end hairpin turns it off.
        if (initMarkerValue.contains("\${>}") || initMarkerValue.contains("\${<}")) {
            sharedScreenModel.setPendingHairPin(true, targetPointer)
        } else if (initMarkerValue.contains("\${=}")) {
            sharedScreenModel.setPendingHairPin(false)
        }
        // ----------------------------------------------------


        // --- 1. Context Setup ---
        // targetPointer is the 0-based index of the block to modify.

        val notesByVoice = editState.notesByVoice
        val originalNotes = editState.originalNotes
        val separat = editState.sep
        val originalSeparat = editState.originalSep

        // Check specific voice notes first
        var anyNoteModified = false
        // Only voices 0 to 3 are compared, and a missing voice counts as "", so null and "" are
        // treated as equal.
        for (voiceNum in 0..3) {
            val newNot = notesByVoice[voiceNum] ?: ""
            val oldNot = originalNotes[voiceNum] ?: ""
            if (newNot != oldNot) {
                anyNoteModified = true
                break
            }
        }

        // Handle explicit deletion signal (${_})
        val isExplicitDeletion = (initMarkerValue == "\${_}")

        // Update anyNoteModified if separator changed OR deletion requested
        if (originalSeparat != separat || isExplicitDeletion) anyNoteModified = true

        // Override initMarkerValue if deletion requested to ensure pure cleanup
        val newMarkerValue = if (isExplicitDeletion) "" else initMarkerValue

        // OPTIMIZATION: If no actual value change and no new marker, return original template
        if (!anyNoteModified && newMarkerValue.isEmpty() && originalSeparat == separat) {
            return templateLine
        }

        // --- 2. Parsing Template Line ---
        // Strategy: Split the line into a list of "time-units" (blocks) and structure,
        // preserving separators like ':', '|', '/', '!'.

        // Let's identify T0 vs Voice
        val isT0 = templateLine.startsWith("T0")
        val prefix: String
        val suffix: String
        val body: String

        if (isT0) {
            // "T0:{ ... }"
            prefix = "T0:{"
            suffix = "}"
            // Extract body: remove "T0:{" and trailing "}"
            val rawBody = templateLine.substringAfter("{").substringBeforeLast("}")
            body = rawBody
        } else {
            // "z1:" ... "x0:" ... etc.
            // We assume standard format "HEADER:BODY".
            val headerMatch = Regex("^(.*?z\\d|.*?z.):").find(templateLine)
            if (headerMatch != null) {
                prefix = headerMatch.value
                suffix = ""
                body = templateLine.substring(prefix.length)
            } else {
                // Fallback: header is everything up to the first ':'
                prefix = templateLine.substringBefore(":") + ":"
                suffix = ""
                body = templateLine.substringAfter(":")
            }
        }

        // Parse 'body' into blocks
        // A block comes between separators: ':', '|', '!', '/'
        // Separators inside ${} markers are not block boundaries.

        val resultBody = StringBuilder()
        // Counts every block, and an empty voice block counts as "-". Empty T0 blocks never reach
        // the increment, so in T0 the pointer counts only non-empty blocks.
        var currentLogicalIdx = 0
        val n = body.length
        var i = 0
        var currentBlock = StringBuilder()

        val separators = listOf(':', '|', '!', '/')

        var dropNextCloseParenthesis = false

        // The extra pass at i == n acts as a final delimiter and flushes the last block.
        while (i <= n) {
            // Check for start of $ marker to skip content
            if (i < n && body[i] == '$' && i + 1 < n && body[i + 1] == '{') {
                // A "${" with no closing '}' is not skipped, and its characters are read one at a
                // time.
                val endPos = body.indexOf('}', i)
                if (endPos != -1) {
                    currentBlock.append(body.substring(i, endPos + 1))
                    i = endPos + 1
                    continue
                }
            }

            val isDelim = (i == n) || (body[i] in separators)

            if (isDelim) {
                // End of block.

                // --- T0 SPECIAL HANDLING ---
                if (isT0) {
                    if (currentBlock.toString().trim().isEmpty()) {
                        // Empty T0 block, push delimiter and advance
                        if (i < n) resultBody.append(body[i])
                        currentBlock.setLength(0)
                        i++
                        continue
                    }
                }

                // An empty block at the end of a voice line is dropped, so a trailing separator
                // gets no "-" after it.
                if (i == n && currentBlock.toString().trim().isEmpty()) {
                    break // Reached end and block empty, done.
                }

                // --- Block Content Analysis ---
                var rawBlockStr = currentBlock.toString()

                // Empty block: "" in T0, "-" in voices
                val finalBlockContent: String
                var validityCheck = "Keep"
                if (rawBlockStr.trim().isEmpty()) {
                    rawBlockStr = if (isT0) {""} else {"-"}
                    validityCheck = if (isT0) {"EMPTY->\"\""} else {"EMPTY->z"}
                }

                if (currentLogicalIdx == targetPointer) {
                    validityCheck = if (newMarkerValue.isEmpty()) "DELETE" else "UPDATE"

                    // Remove old markers from the raw block (the new value lists the ones to keep)
                    val dragMarkerRegex = Regex("""\$\{.*?\}|\$.""")
                    val oldText = dragMarkerRegex.replace(rawBlockStr, "")

                    // Strip Leading Close Parens
                    val leadingCloseParens = oldText.takeWhile { it == ')' }
                    val oldCleaned = oldText.substring(leadingCloseParens.length)

                    val potentialNewBody = getGlobalTemplate(editState)

                    val oldHadOpen = oldCleaned.contains("(")

                    val newHasOpen = potentialNewBody.contains("(")
                    // An opening '(' goes away, so the matching ')' in a later block must go too
                    if (oldHadOpen && !newHasOpen && potentialNewBody.isNotEmpty() && anyNoteModified) {
                        // Consumed by the first later non-target block that starts with ')'. Only
                        // one ')' is removed, and only once.
                        dropNextCloseParenthesis = true
                    }

                    // The regenerated text is used only when the notes changed and the template is
                    // non-empty. When only the marker changed, the old note text is kept and the
                    // new marker goes in front of it.
                    val finalNoteText = if (potentialNewBody.isNotEmpty() && (anyNoteModified)) {
                        var fixedPotential = potentialNewBody
                        if (fixedPotential.endsWith(")")) {
                            // Looks past the current delimiter. If new text "D)" meets a next
                            // block ")D", this becomes "D" so the ')' is not doubled.
                            val remainder = body.substring(i).trimStart { it in separators }
                            if (remainder.startsWith(")")) {
                                fixedPotential = fixedPotential.dropLast(1)
                            }
                        }
                        fixedPotential
                    } else {
                        oldCleaned
                    }

                    // Re-attach KEPT markers if they were present but not consumed by marker-insertion or preserved in note
                    val markersToKeep = KEEP_MARKERS.filter { code ->
                        val existedInRaw = rawBlockStr.contains(code)
                        val existedInMarker = newMarkerValue.contains(code)
                        val existedInNote = finalNoteText.contains(code)

                        existedInRaw && !existedInMarker && !existedInNote
                    }.joinToString("")

                    // Reconstruct: separat + leadingParens + marker + markersToKeep + finalNoteText
                    var rawFinalBlock = separat + leadingCloseParens + newMarkerValue + markersToKeep + finalNoteText

                    // Collapse doubled parentheses
                    while (rawFinalBlock.contains("((") || rawFinalBlock.contains("))")) {
                        rawFinalBlock = rawFinalBlock.replace("((", "(").replace("))", ")")
                    }
                    finalBlockContent = rawFinalBlock
                } else {
                    // Not target: Check if it needs repair (Dangling parens)
                    if (dropNextCloseParenthesis && rawBlockStr.startsWith(")")) {
                        validityCheck = "FIX_ORPHEL_)"
                        finalBlockContent = rawBlockStr.substring(1)
                        dropNextCloseParenthesis = false // Repaired
                    } else {
                        finalBlockContent = rawBlockStr
                    }
                }

                // --- CRITICAL REPAIR ENGINE ---
                // 1. Collapse doubled parentheses in the final content
                var repairedBlock2 = finalBlockContent
                while (repairedBlock2.contains("((") || repairedBlock2.contains("))")) {
                    repairedBlock2 = repairedBlock2.replace("((", "(").replace("))", ")")
                }
                val repairedBlock = repairedBlock2

                // 2. Compact a note followed by dashes into one code, keeping its markers
                val finalCompactedBlock = StringBuilder()
                if (repairedBlock.isNotEmpty()) {
                    // We parse strictly as [NoteChar] [Markers] [Dashes]
                    // But markers are inside ${}, so we must skip them.
                    var k = 0
                    while (k < repairedBlock.length) {
                        val c = repairedBlock[k]

                        // Note 'D', rest 'z' or continuation '-'
                        if (c == '-' || c == 'D' || c == 'z') {
                            var noteLength = 1

                            // Scan following markers
                            val markersFound = StringBuilder()
                            var m = k + 1
                            while (m < repairedBlock.length) {
                                // A lone '$' at the end of the block stops the scan and is later
                                // appended as an ordinary character.
                                if (repairedBlock[m] == '$') {
                                    // It is a marker, scan to end
                                    if (m + 1 < repairedBlock.length && repairedBlock[m + 1] == '{') {
                                        val endMark = repairedBlock.indexOf('}', m)
                                        if (endMark != -1) {
                                            markersFound.append(repairedBlock.substring(m, endMark + 1))
                                            m = endMark + 1
                                            continue
                                        }
                                    } else if (m + 1 < repairedBlock.length) {
                                        // Short marker $x
                                        markersFound.append(repairedBlock.substring(m, m + 2))
                                        m += 2
                                        continue
                                    }
                                }
                                break
                            }

                            // Look ahead for following dashes (e.g. "D--" -> "C")
                            // Stop at $
                            while (m < repairedBlock.length && repairedBlock[m] == '-' && noteLength < 4) {
                                // A dash followed by a marker stays on its own
                                if (m + 1 < repairedBlock.length && repairedBlock[m + 1] == '$') break

                                noteLength++
                                m++
                            }

                            // Apply dash compaction
                            // D: 2->8, 3->C, 4->G; others: 2->2, 3->3, 4->4
                            val charToAppendNote = when (noteLength) {
                                1 -> c
                                2 -> if (c == 'D') '8' else '2'
                                3 -> if (c == 'D') 'C' else '3'
                                4 -> if (c == 'D') 'G' else '4'
                                else -> c
                            }

                            finalCompactedBlock.append(charToAppendNote)
                            finalCompactedBlock.append(markersFound)
                            // Advance past markers and dashes
                            k = m
                        } else {
                            // Not a note char: append and advance to preserve other characters
                            finalCompactedBlock.append(c)
                            k++
                        }
                    }
                } else {
                    finalCompactedBlock.append("")
                }

                resultBody.append(finalCompactedBlock.toString())

                // Append the separator (i)
                if (i < n) {
                    // A non-empty separat is prepended to the target block instead. When separat
                    // is empty, the separator in front of the target becomes '|'.
                    if (currentLogicalIdx == targetPointer - 1 && separat.isEmpty() && body[i] in separators) {
                        // Separator just before the target block becomes '|' when no separator is set
                        resultBody.append('|')
                    } else {
                        resultBody.append(body[i])
                    }
                }

                currentBlock.setLength(0)
                currentLogicalIdx++
            } else {
                currentBlock.append(body[i])
            }
            i++
        }

        // --- 3. Reassemble ---
        // Commit cleaned Source by replacing "//" with "/"
        val finalBody = resultBody.toString().replace("//", "/")

        return prefix + finalBody + suffix
    }


    private fun AddOrRemoveGridActionOnTemplate(
        templateLine: String, // Pass the single line, e.g. "z1:A|B"
        editState: TUOEditState
    ): String {
        // --- 1. Context Setup ---
        val isT0 = templateLine.startsWith("T0")
        val prefix: String
        val body: String
        val suffix: String

        if (isT0) {
            prefix = "T0:{"
            body = templateLine.substringAfter("{").substringBeforeLast("}")
            suffix = "}"
        } else {
            val headerMatch = Regex("^(.*?z\\d|.*?z.):").find(templateLine)
            if (headerMatch != null) {
                prefix = headerMatch.value
                body = templateLine.substring(prefix.length)
                suffix = ""
            } else {
                prefix = templateLine.substringBefore(":") + ":"
                body = templateLine.substringAfter(":")
                suffix = ""
            }
        }

        // --- 2. Parsing Template Line ---
        // Tokenize MAINTAINING separators
        // Separators: : | ! / and space - These define blocks.
        val separators = setOf(':', '|', '!', '/', ' ')
        
        val tokens = ArrayList<String>()
        val isSeparator = ArrayList<Boolean>()
        var currentToken = StringBuilder()
        
        var i = 0
        while (i < body.length) {
            val char = body[i]
            if (char in separators) {
                if (currentToken.isNotEmpty()) {
                    tokens.add(currentToken.toString())
                    isSeparator.add(false)
                    currentToken = StringBuilder()
                }
                tokens.add(char.toString())
                isSeparator.add(true)
            } else {
                currentToken.append(char)
            }
            i++
        }
        if (currentToken.isNotEmpty()) {
            tokens.add(currentToken.toString())
            isSeparator.add(false)
        }

        // This will be the body
        val updatedBodyTokens = ArrayList<String>()
        
        if (editState.templateFragment == "-") {
            // --- REMOVE NOTE LOGIC ---
            // Strategy: Identify the LAST Note Block in the stream.
            // N | D | D -> Find last D -> Remove it -> N | D
            
            // Find last note block index
            var lastNoteBlockIndex = -1
            // Removes the last non-separator token. A body made only of separators loses nothing
            // and only gets its separator runs merged.
            for (i in tokens.indices.reversed()) {
                if (!isSeparator[i]) {
                    lastNoteBlockIndex = i
                    break
                }
            }

            // Apply removal if a note block was found
            if (lastNoteBlockIndex != -1) {
                tokens.removeAt(lastNoteBlockIndex)
                isSeparator.removeAt(lastNoteBlockIndex)
            }

            // --- PRESERVE BLOCKS LOGIC ---
            // Reconstruct keeping all blocks
            // Only clean up consecutive separators (e.g. if removal creates ::)
            
            val cleanTokens = ArrayList<String>()
            var lastWasSeparator = false
            
            for (i in tokens.indices) {
                val token = tokens[i]
                val isSep = isSeparator[i]
                
                if (isSep) {
                    // The merge also applies to runs that were already present, anywhere in the
                    // line. "A:B|" loses B, and ":|" becomes "|", giving "A|". "A|B|" becomes
                    // "A|".
                    if (!lastWasSeparator) {
                        cleanTokens.add(token)
                        lastWasSeparator = true
                    } else {
                        // A previous ':' gives way to any other separator; otherwise the extra one is dropped
                        val prevSep = cleanTokens.last()
                        if (prevSep == ":" && token != ":") {
                            cleanTokens[cleanTokens.lastIndex] = token
                        }
                    }
                } else {
                    cleanTokens.add(token)
                    lastWasSeparator = false
                }
            }
            // Joins exact "text" and "separator" tokens
            updatedBodyTokens.addAll(cleanTokens) 
            
        } else {
            // --- ADD NOTE LOGIC ---
            var lastNoteBlockIndex = -1
            for (i in tokens.indices.reversed()) {
                if (!isSeparator[i]) {
                    lastNoteBlockIndex = i
                    break
                }
            }

            if (lastNoteBlockIndex != -1) {
                // "A|B|" becomes "A|B|D", with the D placed right after the first separator that
                // follows the last note. "A|B" has no trailing separator and becomes "A|B!D". An
                // empty body becomes "D".
                if (lastNoteBlockIndex < tokens.lastIndex && isSeparator[lastNoteBlockIndex + 1]) {
                    val sep = tokens[lastNoteBlockIndex + 1]
                    tokens.add(lastNoteBlockIndex + 2, "D")
                    isSeparator.add(lastNoteBlockIndex + 2, false)
                } else {
                    tokens.add("!") 
                    isSeparator.add(true)
                    tokens.add("D")
                    isSeparator.add(false)
                }
            } else {
                tokens.add("D")
                isSeparator.add(false)
            }
            updatedBodyTokens.addAll(tokens)
        }

        val updatedBody = updatedBodyTokens.joinToString("")

        // --- 3. Reassemble ---
        return prefix + updatedBody + suffix
    }

    /**
     * Splits a note into its sol-fa letters and its octave level.
     */
    private fun parseNoteAndOctave(s: String): Pair<String, Int> {
        // The base keeps ',' and ''' as well as the letters; superscript and subscript digits are
        // removed from it.
        val base = s.replace(REGEX_NOTA_NOTE, "")

        var level = 0

        // Upward signs
        level += s.count { it == '\'' || it == '¹' || it == '²' || it == '³' }

        // Downward signs
        level -= s.count { it == ',' || it == '₁' || it == '₂' || it == '₃' }

        return Pair(base, level)
    }


    /**
     * Example: 2 gives "''", -3 gives ",,,".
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
        // Order matters: "• ," is removed before a lone "•", or its comma would remain.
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
        // Without a ':' the whole line is used; spaces are removed before scanning.
        val content = noteLine.substringAfter(":").replace(" ", "")
        val result = mutableListOf<String>()
        var i = 0

        while (i < content.length) {
            val c = content[i]

            // A '#' drops itself and the character after it.
            when {
                c == ' ' || c == '/' -> i++
                c == '#' -> i += 2
                c.isLetter() || c == '-' -> {
                    val noteBuilder = StringBuilder(c.toString())
                    var nextIdx = i + 1
                    while (nextIdx < content.length && (content[nextIdx] == ',' || content[nextIdx] == '\'')) {
                        noteBuilder.append(content[nextIdx])
                        nextIdx++
                    }
                    val fullNote = noteBuilder.toString()
                    // Only one digit is read: "d'3" gives three "d'", "d0" gives none, and in
                    // "d12" the '2' is skipped by the last branch.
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

        // Any line not starting with "T0" is handled as a U line.
        val templateType = if (templateLine.startsWith("T0")) "T" else "U"
        var templateArray = listOf<String>()


        if (templateType == "T") {
            var content = templateLine.substringAfter("{").substringBeforeLast("}")
            content = content.replace(Regex("\\$\\{.*?\\}"), "")
            templateArray = content
                .split(Regex("[:|/!]"))
                .filter { it.isNotBlank() }
        } else {
            // Removes "U0:" and an optional "z" header with one digit or capital letter.
            val body = templateLine.replaceFirst(Regex("^U0:(?:z[0-9A-Z]:)?"), "")
            val result = mutableListOf<String>()
            val currentBlock = StringBuilder()
            var i = 0

            while (i < body.length) {
                val char = body[i]
                if (char == '$' && i + 1 < body.length && body[i + 1] == '{') {
                    val closingBrace = body.indexOf('}', i)
                    if (closingBrace != -1) {
                        i = closingBrace + 1
                        continue
                    }
                }
                // A '$' not opening a closed "${...}" is dropped together with the next character.
                if (char == '$') {
                    i += 2
                    continue
                }

                // Delimiters end the current block; runs of delimiters create no empty blocks, and
                // spaces are dropped.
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
            if (currentBlock.isNotEmpty()) result.add(currentBlock.toString())

            templateArray = result
        }

        return templateArray
    }



    /**
     * Listed durations map to their single base-36 digit (10 gives "A", 24 gives "O"); any other
     * value, such as 13, falls back to decimal and takes two characters.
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
        if (finalResult.startsWith("T0:")) return finalResult

        // The header ends at the first 'z' followed by one character and ':', such as "U0:z4:",
        // and is copied to the output unchanged.
        val prefixMatch = Regex("^(.*?z.:)").find(finalResult)
        val prefix = prefixMatch?.value ?: "U0:z0:"

        // Extract the body without assuming that the length of the default corresponds to the
        // real length of the string.
        val lengthToRemove = prefixMatch?.value?.length ?: (finalResult.indexOf(":") + 1)
        val body = finalResult.substring(lengthToRemove)

        val buff = mutableListOf<String>()
        val currentBlockBuilder = StringBuilder()
        var idx = 0
        while (idx < body.length) {
            // A ${...} marker is copied whole into the block, so a ':' or '|' inside it does not
            // split the block; an unclosed "${" is read as ordinary characters.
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
                val prevBlock = buff[k - 1].replace(REGEX_TARGET_CHAR, "")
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
                if (consumedGlobally.contains(Pair(k, charIdx))) {
                    charIdx++
                    continue
                }

                val char = currentStr[charIdx]

                if (char == '$' && charIdx + 1 < currentStr.length && currentStr[charIdx + 1] == '{') {
                    val endIdx = currentStr.indexOf('}', charIdx)
                    if (endIdx != -1) {
                        prefixBuffer.append(currentStr.substring(charIdx, endIdx + 1))
                        // The index is left on '}' so the increment at the end of the loop moves
                        // past it; with no closing brace only the '$' is skipped.
                        charIdx = endIdx
                    }
                } else if (char == '$' && charIdx + 1 < currentStr.length) {
                    // A '$' mark always takes the next character with it, so that character is
                    // never read as a note.
                    prefixBuffer.append(char).append(currentStr[charIdx + 1])
                    charIdx++ // Skip the subscript/superscript digit
                } else if (char == '(') {
                    // Preserve opening parenthesis to prevent silence inference
                    prefixBuffer.append(char)
                } else if (char == ')' || char == '/') {
                    // Closing parenthesis and block end are kept as they are
                    sb.append(char)
                } else if (char == 'D' || char == 'z') {
                    var totalDuration = getDurationAt(buff, consumedGlobally, currentStr, charIdx, k)

                    // Lookahead starts at the next character and may run into later blocks.
                    var lookK = k
                    var lookC = charIdx + 1
                    var searching = true
                    var crossedParenthesis = false

                    while (searching) {
                        // Every block in buff is non-empty, since delimiters add only a non-empty
                        // builder and '/' always appends itself, so index 0 of the next block is
                        // always valid after crossing.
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
                            totalDuration += getDurationAt(buff, consumedGlobally, buff[lookK], lookC, lookK)
                            // The dash's length joins this note and its position is recorded, so
                            // the outer loop skips it later; dashes in later blocks count too,
                            // which carries a note across bar lines.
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

                            var hasFutureResonance = false
                            if (k + 1 < buff.size) {
                                val nextBlockClean = buff[k + 1].replace(REGEX_TARGET_CHAR, "")
                                if (nextBlockClean.startsWith("-")) {
                                    hasFutureResonance = true
                                    // Do NOT consume neither the 'z' nor the next block here!
                                    // Let the outer loop process them natively so they don't vanish.
                                }
                            }

                            // A 'z' in the same block is absorbed only when the block holds both
                            // '.' and ',' and the next block does not start with a dash; otherwise
                            // the scan stops and the 'z' is emitted on its own.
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

                    // True only for a 'z' whose lookahead ran past the end of its own block,
                    // meaning only dashes, punctuation or markers followed it there.
                    val isPureSilenceBlock = char == 'z' && (lookK > k || (lookK == k && lookC >= buff[k].length))

                    if (isPureSilenceBlock) {
                        // Scan forward for consecutive blocks that are part of the structural silence
                        var nextBlockIdx = k + 1
                        var lookingForSilence = true
                        while (lookingForSilence && nextBlockIdx < buff.size) {
                            val nextBlockRaw = buff[nextBlockIdx]
                            val nextBlockClean = nextBlockRaw.replace(REGEX_TARGET_CHAR, "").trim()

                            // Only blocks made of 'z' and punctuation after filtering are merged;
                            // a dash, a note letter or an empty result ends the run. A merged
                            // block adds its duration and is recorded so it is never emitted.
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

                    val prefixCode = if (char == 'z') "z" else ""
                    val code = prefixCode + encodeDuration(totalDuration)

                    // Markers gathered since the previous code are written just before this one,
                    // so a '(' or '$' mark stays with the note it precedes.
                    sb.append(prefixBuffer.toString())
                    prefixBuffer.setLength(0)
                    sb.append(code)
                }
                charIdx++
            }

            if (prefixBuffer.isNotEmpty()) {
                // Markers with no code after them go to the front of the block.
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

            if(resultBlock.contains("31")){
                resultBlock= resultBlock.replace("31","y")
            }

            // A block that produced nothing, such as one whose dashes all went to an earlier note,
            // is left out.
            if (resultBlock.isNotEmpty() || buff[k].contains("/")) {
                buff2.add(resultBlock)
            }
            k++
        }

        val cleanedBlocks = buff2.map { it.replace(" ", "") }
        // Blocks are joined with no separator, so these replacements also match across block
        // boundaries: a block ending in "3" followed by one starting with "1" gives "y".
        val finalResult= (prefix+cleanedBlocks.joinToString(""))
            .replace("2z11", "y")
            .replace("31", "y")
            .replace("3-", "y")
        // Normalizing multiple spaces; the markers and bar slashes stay.
        return finalResult.replace(Regex("\\s+"), " ").trim()

    }


    private fun expandNotes(text: String): String {
        return REGEX_NOTE_W_OCT.replace(text) { match -> expandNotesRepeat(match) }
    }

    private fun rearrangeNote(noteString: String, infiniteIter: Int = 0): String {
        var result = noteString

        // Application of the change list (Note: order is preserved)
        // The recursive matches first
        result = REGEX_PAREN_RECURSIVE.replace(result, "$1$2")
        result = REGEX_PAREN_RECURSIVE.replace(result, "$1$2")
        result = REGEX_PAREN_RECURSIVE.replace(result, "$1$2")

        // Moves a count in front of a closing bracket, e.g. ")2" becomes "2)".
        result = result.replace(REGEX_SHIFT_PAREN_UPWARD, "$2$1")
        result = result.replace(REGEX_SHIFT_PAREN_DOWNWARD, "$2$1")
        result = result.replace(REGEX_COLLAPSE_PARENS_OPEN, "$1")
        result = result.replace(REGEX_COLLAPSE_PARENS_CLOSE, "$1")
        // A lone count in parentheses loses them, e.g. "(5)" becomes "5".
        result = result.replace(REGEX_SINGLETON_PAREN, "$1")
        result = result.replace(REGEX_SHIFT_COMMA_UPWARD, "$2$1")
        // Rewrites until the text stops changing, with recursion capped at depth 75 so rules that
        // keep undoing each other still terminate.
        if ((result != noteString) and (infiniteIter < 75)) {
            result = rearrangeNote(result, infiniteIter + 1)
        }
        // Only the deepest levels print, so this output appears only when the rewriting came close
        // to the cap.
        if (infiniteIter >= 70) { // Report lines whose rewriting does not settle
            println("$infiniteIter\n$noteString\n$result")
        }
        return result
    }


    private fun preloadN(noteLine: String) {
        val voiceNumber = noteLine.substringBefore(":").toInt()
        val rawBody     = noteLine.substringAfter(":")

        // --- Parse \m markers, map to note offset on-the-spot ---
        val vMap     = voiceMarkers.getOrPut(voiceNumber) { mutableMapOf() }
        var lastIdx  = 0
        val cleanBuilder = StringBuilder()

        // Markers are cut out, and each offset is counted on the text before it with earlier
        // markers already removed. A later marker at the same offset overwrites the earlier one.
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
        val templateString = REGEX_TEMPLATE_COMMENT.replace(this.templateString) { match -> collectTemplateComment(templateComments, match) }

        val splitBlocks = mutableListOf<String>()
        var noteLine = REGEX_TEMPLATE_COMMENT.replace(parsedNoteLine, "")
        noteLine = REGEX_SPLIT_BRACE.replace(noteLine) { match -> collectSplitBlock(splitBlocks, match) }

        val templateList = insertZToCharArray(templateString)
        noteLine = REGEX_TEMPLATE_COMMENT.replace(noteLine, "").replace(" ", "")
        // Skips the leading voice number.
        var lineRepeated = REGEX_REPETITION.replace(noteLine.substring(voiceNumber.toString().length), fun(repetitionMatch:MatchResult):CharSequence{
            return repeatCharByIteration(repetitionMatch)
        })
        lineRepeated = lineRepeated.replace(" ", "")
        var noteChar = ""
        var anchor = "d"
        var grabNote = false
        var anchorNote = ' '
        // '#' starts an anchor. The next char becomes anchorNote, and any following ',' or '\''
        // are kept as octave marks. Every later note letter gets those marks, plus "'" when it
        // sits below anchorNote in d..t order.
        lineRepeated.toCharArray().forEach(
            fun(char:Char){
                if (char=='§') {
                    noteChar += "§"
                    // Rotates the queue: takes the first block and re-appends it rewritten. Once
                    // every '§' has passed, the original order is restored for the template walk
                    // below. removeAt throws if there are fewer blocks than '§'.
                    var fTxt: String = splitBlocks.removeAt(0)
                    val anchorSuffix = REGEX_ANCHOR_SUFFIX.replace(anchor, "")
                    fTxt = REGEX_BRACES_CONTENT.replace(fTxt) { match ->
                        wrapNoteOctaves(anchorSuffix, anchorNote, match)
                    }
                    splitBlocks.add(fTxt)
                    return
                }
                if (grabNote) {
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
        // '/' and '.' never reach the template, so they consume no template slot.
        val cList = noteChar.replace("/","").replace(".","").toCharArray().iterator()
        var line = ""
        var notechar = 'x'
        var nextCharInited = false
        // Each note letter in the template takes the next note from cList plus up to five
        // following modifier chars. It stops at the next char that starts a note. Once cList runs
        // out, 'd' is used.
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
            // The first char is read lazily. After that, notechar always holds the char read
            // ahead.
            if (!nextCharInited) {
                notechar = if (cList.hasNext()) cList.next() else 'd'
                if (notechar=='§') {
                    line += splitBlocks.removeAt(0)
                    notechar = if (cList.hasNext()) cList.next() else 'd'
                }
                nextCharInited = true
            }
            // An opening parenthesis is emitted ahead of the note it belongs to.
            if (notechar=='(') {
                line += notechar.toString()
                notechar = if (cList.hasNext()) cList.next() else 'd'
                if (notechar=='§') {
                    line += splitBlocks.removeAt(0)
                    notechar = if (cList.hasNext()) cList.next() else 'd'
                }
            }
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
        line = line.replace("w","-")
        line = rearrangeNote(line)
        loadN(voiceNumber,line,templateComments)
    }

    private suspend fun parseOneLine(line: String, regexIgnoreString: String = "") {
        val len = line.trim().length
        // Lines of three characters or fewer carry no content and are ignored.
        if (len <= 3) {return}
        val intKey: Int
        val lyrics: String
        val key: String = line.trim().substring(0,1)

        // With ':' at index 3 the key has two digits, e.g. "N12:drm" gives 12 and "drm". Otherwise
        // one digit is read, and the text starts at index 3. A non-numeric key becomes 0.
        if (len > 4 && line.trim().substring(3, 4) == ":") {
            intKey = line.trim().substring(1,3).toIntOrNull() ?: 0
            lyrics = line.trim().substring(4)
        } else {
            intKey = line.trim().substring(1,2).toIntOrNull() ?: 0
            lyrics = line.trim().substring(3)
        }

        when (key) {
            "E" -> loadE(intKey, normalizeDBlocks(lyrics))
            "I" -> loadI(lyrics, regexIgnoreString)
            "L" -> loadL(intKey, normalizeDBlocks(lyrics))
            "M" -> loadM(lyrics)
            "N" -> unparsedNote.add("$intKey:$lyrics")
            "O" -> loadO(intKey, lyrics)
            "T" -> if (intKey == 0) { loadT(lyrics) }
            "U" -> loadU(lyrics)
            "Y" -> loadY(intKey, normalizeDBlocks(lyrics))
        }
    }


    suspend fun loadI(line: String, regexIgnoreString: String = "") {
        val lineSplit = line.split(":", limit = 2)
        val fileName = lineSplit.firstOrNull()?.trim() ?: ""

        // Names containing ".." are refused, so an include can never climb above the folder of the
        // current file.
        if (fileName.isNotEmpty() && !fileName.contains("..")) {
            // The path is resolved against the folder of the file being parsed: with "songs/a.sol"
            // current, "b.sol" reads "songs/b.sol".
            val lastSlashInFilename = currentFile.lastIndexOf('/')
            val folderOfCurrentFile = if (lastSlashInFilename != -1) {
                currentFile.substring(0, lastSlashInFilename + 1)
            } else {
                ""
            }
            // Lines starting with ':' are ignored unless another pattern is given
            val combinedRegexString = try {
                when {
                    // A pattern after the colon is OR-ed with the inherited one, and the result is
                    // passed to nested includes, so ignore rules add up with depth.
                    regexIgnoreString.isNotEmpty() && lineSplit.size > 1 && lineSplit[1].isNotEmpty() -> {
                        "$regexIgnoreString|${lineSplit[1]}"
                    }

                    lineSplit.size > 1 && lineSplit[1].isNotEmpty() -> {
                        lineSplit[1]
                    }

                    regexIgnoreString.isEmpty() -> {
                        "^:"
                    }

                    else -> {
                        regexIgnoreString
                    }
                }
            } catch (e: Exception) {
                "^:"
            }
            val ignoredLines = try {
                Regex(combinedRegexString)
            } catch (e: Exception) {
                println("Regex invalide dans loadI ($combinedRegexString) : ${e.message}")
                Regex("^:")
            }
            val requestedFile = "$folderOfCurrentFile$fileName"
            val fileLines = try {
                fileRepository.readFileLines(requestedFile)
            } catch (e: Exception) {
                println("Opening $requestedFile raised exception {${e.message}")
                emptyList()
            }
            for (fileLine in fileLines) {
                if (ignoredLines.find(fileLine) == null) {
                    parseOneLine(fileLine, combinedRegexString)
                }
            }

        } else {
            println("Chemin d'inclusion invalide ou interdit : $fileName")
        }
    }


    private fun loadM(line: String) {
        // Each "|x:"-separated part is parsed.
        val lines = REGEX_PARSE_META.split(line)
        for (l in lines) {
            parseMeta(l)
        }
        sharedScreenModel.setMeasure(meta["m"] ?: "")
        sharedScreenModel.setSongTitle(meta["t"] ?: "")
        sharedScreenModel.setSongAuthor(meta["a"] ?: "")
        sharedScreenModel.setSongComposer(meta["h"] ?: "")
        sharedScreenModel.setSongRhythm(meta["r"] ?: "")
        sharedScreenModel.setBpmFlow(meta["p"]?.toFloatOrNull() ?: 120f)
        sharedScreenModel.setOptimColGrid(meta["k"]?.toIntOrNull() ?: 0)
        // An explicit numeric "p" wins; otherwise the tempo comes from the measure.
        val initialBpm = getBpmFromMeasure(meta["m"])
        sharedScreenModel.setBpmFlow(meta["p"]?.toFloatOrNull() ?: initialBpm)
    }



    private fun attachLyricsToPitches(tuoList: List<TimeUnitObject> = sharedScreenModel.tuoList.value,stanzaNumber: Int = sharedScreenModel.stanza.value.takeIf { it > 0 } ?: 1,stepTicks: Int = 60) {
        // Earlier lyric events are removed first, so repeated calls do not stack duplicates.
        pitches.removeAll { isLyricsMeta(it) }

        val cleanRegex = Regex("""(\d+\.)+""")
        // A leading unit with an empty template is skipped and does not use up tick 0.
        val validTuos = if (tuoList.size > 1 && tuoList.first().pTemplate.template.isEmpty()) tuoList.drop(1) else tuoList
        var lyricsAttachedCount = 0

        validTuos.forEachIndexed { index, tuo ->
            val calculatedTick = index * stepTicks

            val lyricLines = tuo.getSingleSyllable(stanzaNumber)
            // Digit-dot runs are removed: "1.Ary" becomes "Ary".
            val cleanText = lyricLines.firstOrNull()?.replace(cleanRegex, "")?.trim() ?: ""

            if (cleanText.isNotBlank()) {
                // The event size is in UTF-8 bytes, so "é" counts as 2.
                val rawBytes = cleanText.toByteArray(Charsets.UTF_8)

                // Meta event type 5 is a MIDI lyric event
                val lyricMeta = MidiPitch(
                    voiceNumber = 1,
                    tick = calculatedTick,
                    metaBytes = rawBytes,
                    metaByteSize = rawBytes.size,
                    metaType = 5
                )
                pitches.add(lyricMeta)
                lyricsAttachedCount++
            }
        }
    }


    /**
     * Voice 1 alone emits the key and measure events, so it must be loaded before the others for
     * those events to lead.
     */
    private fun loadN(voiceNumber: Int, line: String, templateComments: List<String>) {
        val midiDuration = Ref.IntRef()
        var nextDuration = 0
        val lastNoteString = Ref.ObjectRef<String>().apply { element = "" }
        var lastPhysicalNote = ""
        val midiPitch = MidiPitch(voiceNumber)
        val nextComment = mutableListOf<String>()
        var trioletCount = -1
        var nextTrioletDuration = 0

        midiPitch.currentVoiceNumber(voiceNumber)
        if (voiceNumber == 1) {
            // When no song key is set, this falls back to meta["C"], which parseMeta fills from a
            // "c:" line, and then to "C".
            val rawKey = sharedScreenModel.songKey.value.ifEmpty { meta["C"] ?: "C" }
            val interval = sharedScreenModel.transpositionInterval.value
            val isMinor = rawKey.endsWith("m", ignoreCase = true)
            val transposedKey = Transpose.soundingKey(rawKey, interval)

            midiPitch.initKey(transposedKey, isMinor)
            pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment, "meta")
            if (midiPitch.initMeasure(meta["m"] ?: "4/4")) {
                pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment, "measure")
                pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment,"meta")
            }
        }

        var lastIt = ' '
        var lastSignificantIt = ' ' // Ignores the ~ for the space calculus
        var beatPos = 0
        val newN = POneVoiceNote()
        // Repeat groups are expanded before the scan, so every index below refers to the expanded
        // line.
        val lineRepeated = REGEX_REPETITION.replace(line) { repeatCharByIteration(it) }
        var commentNumber = -1
        var inSplit = false
        var expectSplitBrace = false

        for (i in lineRepeated.indices) {
            val ch = lineRepeated[i]
            when (ch) {
                '|', '!', '/', ':' -> {
                    // Only the first of a run of bar characters counts, and a '|' right after '['
                    // is part of a marker, not a bar.
                    if (ch == '|' && lastIt == '[' || "|:!/".indexOf(lastIt) >= 0) {
                        // Skip
                    } else {
                        if (nextDuration > 0 && lastIt != '-') {
                            midiDuration.element += nextDuration
                        }
                        // A note that stopped partway through a beat is padded to the beat end.
                        // For example, beatPos 30 gives 60 - 30 = 30 ticks.
                        if (lastNoteString.element.isNotEmpty() && midiDuration.element == 0 && nextDuration == 0 && beatPos in 1..59) {
                            midiDuration.element = 60 - beatPos
                        }
                        nextDuration = 60
                        beatPos = 0
                    }
                }
                '(', '[' -> {
                    newN.addNextMarker(ch)
                }
                ')', ']' -> {
                    newN.appendLastMarker(ch)
                }
                '{' -> {
                    if (expectSplitBrace) {
                        inSplit = true
                        expectSplitBrace = false
                    }
                }
                '}' -> {
                    inSplit = false
                }
                '<' -> {
                    // This only arms split mode. The next character must be '{', because any
                    // character that falls to the else branch disarms it.
                    expectSplitBrace = true
                }
                '\'', ',' -> {
                    // Inside a split, octave marks belong to the split note and leave the main
                    // note and the MIDI pitch unchanged.
                    if (!inSplit) {
                        newN.appendLastNote(ch)
                        lastNoteString.element += ch
                        if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote += ch
                    } else {
                        newN.appendLastSplitNoteSuffix(ch)
                    }
                }
                '.' -> {
                    beatPos = 30
                    if (lastIt == ';' || lastSignificantIt == ';') {
                        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                        lastNoteString.element = "z"
                        midiDuration.element = 15
                        nextDuration = 30
                    }
                    // After a '-', the hold is cut to half a beat. For example, "|-." first adds
                    // 60 and then 30 - 60, so the held note gets 30 ticks and the remaining 30
                    // stay in nextDuration.
                    if (lastSignificantIt == '-') {
                        if (nextDuration > 30) {
                            midiDuration.element += 30 - nextDuration
                            nextDuration = 30
                        } else {
                            nextDuration = maxOf(0, 30 - nextDuration)
                        }
                    } else if (nextDuration == 0) {
                        if (midiDuration.element == 0) midiDuration.element = 30 else midiDuration.element -= 30
                        nextDuration = 30
                    } else if (nextDuration <= 30) {
                        midiDuration.element += nextDuration
                    } else {
                        midiDuration.element += nextDuration - 30
                        nextDuration = 30
                    }
                }
                ';' -> {
                    // beatPos rounds up to the next quarter: 0 gives 15, 15 to 29 give 30, and
                    // anything else gives 45.
                    beatPos = if (beatPos < 15) 15 else if (beatPos < 30) 30 else 45
                    if ((lastIt == '.' || lastSignificantIt == '.') && lastNoteString.element == "z" && midiDuration.element == 0) {
                        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                        lastNoteString.element = "z"
                        midiDuration.element = 15
                        nextDuration = 15
                    }
                    if (lastSignificantIt == '-') {
                        if (nextDuration > 15) {
                            midiDuration.element += 15 - nextDuration
                        }
                        nextDuration = 15
                    } else if (nextDuration == 0) {
                        if (midiDuration.element == 0) midiDuration.element = 15 else midiDuration.element -= 45
                        nextDuration = 15
                    } else if (nextDuration <= 15) {
                        midiDuration.element += nextDuration
                        nextDuration = 0
                    } else if (nextDuration >= 45) {
                        midiDuration.element += nextDuration - 45
                        nextDuration = 15
                    } else {
                        midiDuration.element += nextDuration - 15
                        nextDuration = 15
                    }
                }
                'a' -> {
                    lastNoteString.element += ch
                    if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote += ch
                }
                'i' -> {
                    lastNoteString.element += ch
                    if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote += ch
                }
                'D', 'R', 'F', 'S', 'T', 'd', 'r', 'm', 'f', 's', 'l', 't', 'Z', 'z', '-' -> {
                    var isTripletNote = false
                    // While triplet notes are pending, each new note closes the previous one at 20
                    // ticks. After the third, nextDuration goes back to a full beat.
                    if (trioletCount >= 0) {
                        isTripletNote = true
                        midiDuration.element = 20
                        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                        if (--trioletCount < 0) {
                            nextDuration = 60
                        }
                    }

                    var noteString = ch.lowercaseChar().toString()
                    noteString = when (ch) {
                        'T' -> "ta"
                        'D' -> "di"
                        'R' -> "ri"
                        'F' -> "fi"
                        'S' -> "si"
                        else -> noteString
                    }

                    if (inSplit) {
                        newN.appendLastSplitNote(noteString)
                    } else {
                        newN.addItem(noteString)
                        when (noteString) {
                            "'", ",", "(", ")", "{", "}" -> {} // Ignore
                            "z" -> {
                                // Consecutive rests merge into one MIDI rest instead of emitting
                                // one per 'z'.
                                if (lastNoteString.element == "z") {
                                    midiDuration.element += if (nextDuration > 0) nextDuration else 60
                                    nextDuration = 0
                                } else {
                                    pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                                }
                                lastNoteString.element = "z"
                                lastPhysicalNote = "z"
                            }
                            "-" -> {
                                if (lastNoteString.element == "z") {
                                    pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                                    // A '-' after a rest resumes the last sounded note, or "s" if
                                    // none was sounded yet.
                                    lastNoteString.element = if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote else "s"
                                }
                                midiDuration.element += if (nextDuration > 0) nextDuration else 60
                                if (nextDuration == 0) nextDuration = 60
                            }
                            else -> {
                                pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                                lastNoteString.element = noteString
                                lastPhysicalNote = noteString
                            }
                        }
                    }
                }
                '&' -> {
                    commentNumber++
                    templateComments.getOrNull(commentNumber)?.let {
                        nextComment.add(it)
                        if (it == "\$T") {
                            // With nextDuration 60, the triplet takes 40 and 20 is left for the
                            // rest of the beat.
                            nextTrioletDuration = 2 * nextDuration / 3
                            trioletCount = 2
                            nextDuration -= nextTrioletDuration
                        }
                    }
                }
                '@' -> {
                    if (!inSplit && lastNoteString.element != "z") {
                        // Check whether a '-' comes before the next note or bar line
                        var isProlongation = false
                        // The scan stops at the next note or bar line, so a '-' further on does
                        // not count as a hold.
                        for (k in i + 1 until lineRepeated.length) {
                            val nextC = lineRepeated[k]
                            if (nextC == '-') {
                                isProlongation = true
                                break
                            }
                            if ("drmfsltDRFSTzZ|:!/".indexOf(nextC) >= 0) break
                        }
                        if (!isProlongation) {
                            pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                            lastNoteString.element = "z"
                        }
                    }
                }
                else -> expectSplitBrace = false
            }
            // '~' never becomes lastSignificantIt, so it does not break the '-', '.' or ';' checks
            // above.
            if (ch != '~') lastSignificantIt = ch
            lastIt = ch
        }

        // This flushes the note still open at the end of the line.
        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
        voiceNotes.addWithPadding(voiceNumber, newN)
        // This resets the pitch to a zero-length rest before the snapshot is stored in pitches.
        midiPitch.setNote("z", 0)
        pitches.add(midiPitch.copy())
    }

    private fun loadT(line: String) {
        templateString = line
        var nextTemplate = ""
        val nextMarker = mutableListOf<PMarkers>()
        var tMarker = ""

        var offset = 0
        var templateOffset = 0

        for (ch in line.toCharArray()) {
            if (tMarker != "") {
                tMarker += ch
                // A marker closes at '}', or after two characters unless the second is '{'. "$T"
                // is closed at once, while "${...}" runs until the brace.
                if (ch == '}' || tMarker.length == 2 && ch != '{') {
                    TimeUnitObject.hasMarker(true)
                    // The offset is relative to the start of the current template item. Marker
                    // characters do not advance it.
                    nextMarker.add(PMarkers(tMarker, offset - templateOffset))
                    tMarker = ""
                }
            } else {
                if (ch == '$') {
                    tMarker = "$"
                } else {
                    offset++
                    when (ch) {
                        '!', '|', '/', ':' -> {
                            // The marker list is copied because nextMarker is cleared right after.
                            val newTemplateItem = PTemplate(nextTemplate, ch.toString(), nextMarker.toMutableList())
                            templates.add(newTemplateItem)
                            nextMarker.clear()
                            nextTemplate = ""
                            templateOffset = offset
                        }
                        else -> nextTemplate += ch
                    }
                }
            }
        }
        // Text after the last separator still forms an item, closed with "}".
        val newTemplateItem = PTemplate(nextTemplate, "}", nextMarker)
        templates.add(newTemplateItem)
    }

    private fun decodeDuration(duration: String): Int {
        return when (duration) {
            "0" -> 0
            "1" -> 1
            "2" -> 2
            "3" -> 3
            "4" -> 4
            "6" -> 6
            "8" -> 8
            "A" -> 10
            "B" -> 11
            "C" -> 12
            "E" -> 14
            "G" -> 16
            "K" -> 20
            "O" -> 24
            "S" -> 28
            "W" -> 32
            else -> 0
        }
    }

    fun loadU(line: String) {
        // Only the numerator is used, so "6/8" gives 6. A missing or unparseable value gives 4.
        val measure = (meta["m"] ?: "4/4").split("/")[0].toIntOrNull() ?: 4
        val uObject = ParseULine(line, measure)
        val parsedULine = uObject.parsed()
        loadT(parsedULine)
        // This searches the raw line, not the parsed one. Without a *X* marker the value is 0.
        val silentDuration = REGEX_SILENT_DUR.find(line)?.groupValues?.get(1) ?: "0"
        sharedScreenModel.setMeasureInt(measure)
        sharedScreenModel.setSilentDurBefr(decodeDuration(silentDuration))
    }

    fun loadO(index: Int, line: String) {
        stanzaTexts.getOrPut(index) { mutableListOf() }.add(line)
    }

    fun parseMeta(line: String) {
        if (line.trim() == "") {
            return
        }
        // Meta lines use the form "x:value". The key is the first character, and the value starts
        // at index 2.
        val subKey = line.substring(0, 1).trim()

        // ignore lines starting with |
        if (subKey == "|") {
            return
        }

        // technical metadata
        if (subKey != "" && "M" != subKey) {
            meta[subKey] = line.drop(2)
        }

        // Base Key -> Set target musical scale
        if ("c" == subKey) {
            val c = line.substringAfter("c:")
            val matchResult = REGEX_KEY.find(c)
            if (matchResult != null) {
                val numericKey = matchResult.groupValues[1]
                val isMinor = matchResult.groupValues[2].isNotEmpty()
                // The key is kept only if Transpose.keyToNumber knows it, and it is stored in that
                // list's spelling.
                Transpose.keyToNumber.firstOrNull { it.equals(numericKey, ignoreCase = true) }?.let { tonality ->
                    val baseKey = if (isMinor) "${tonality}m" else tonality
                    meta["C"] = baseKey
                    sharedScreenModel.setSongKey(baseKey)
                    sharedScreenModel.setTransposeAsIf(baseKey)
                }
            }
        }
    }

    // ucfirst 1 meta line
    private fun String.uppercaseFirstMeta(): String {
        // This drops the "x:" prefix and capitalises the value, so "t:abc" gives "Abc".
        if (length < 3) return ""
        return this[2].uppercaseChar() + substring(3)
    }

    // Transform * into -_  (syllable)
    private fun String.addHyphens(): String {
        // The order matters: the later replaces collapse the " -_" and "--_" produced by the
        // earlier ones, and trailing "**" marks are removed last.
        var output = this
        output = REGEX_ADD_HYPHENS1.replace(output, "-_")
        output = REGEX_ADD_HYPHENS2.replace(output, "_")
        output = output.replace(" -_", "_")
        output = output.replace("--_", "-_")
        output = REGEX_ADD_HYPHENS3.replace(output, "")
        return output
    }

    // Lyrics from abc || abc
    private fun unpackLyrics(lyrics: String): String {
        // The comment matches are taken from the unexpanded lyrics, so expandComment consumes them
        // in their original order.
        val comments = REGEX_COMMENT.findAll(lyrics)
        val commentsIterator = comments.iterator()
        var loadedLyrics = REGEX_LYRICS_REPETITION.replace(lyrics) { expandUnderscoreRun(it) }
        loadedLyrics = loadedLyrics.addHyphens()
        return REGEX_COMMENT.replace(loadedLyrics) { nextCommentValue(commentsIterator, it) }
    }

    private fun loadL(stanzaNumber: Int, lyrics: String) {
        val unpackedLyrics = unpackLyrics(lyrics)
        loadLyrics(stanzaNumber, unpackedLyrics)
    }

    fun setOverrideLyrics(stanzaNumber: Int, i: Int, voice: Int, text: String) {
        // Empty stanzas are added until index i exists. Entries are indexed by i, not by
        // stanzaNumber.
        while (stanzaLyrics.size <= i) stanzaLyrics.add(POneStanzaLyrics())
        stanzaLyrics[i].setAlternativeLyrics(stanzaNumber, voice, text)
    }


    private fun loadLyrics(stanzaNumber: Int, lyrics: String) {

        // Reset on every stanza, so a ${R!} found in a later stanza limits the refrain copy for
        // that stanza only.
        defineRefrainMaxStanza(99999)   /* Defaults to no max */

        val overrideIterator = mutableMapOf<Int, Iterator<String>>()
        try {
            // Protect `_` and `/` inside ${L:...} blocks so that the syllable split below
            // leaves them intact; they are restored on each item.
            val textWithLCommands = getLyricsComments(lyrics)
            val lyrics = Regex("\\$\\{L:[^}]*\\}").replace(textWithLCommands) {
                it.value.replace('_', '\u0001').replace('/', '\u0002')
            }

            /* Process lyrics comment (like ${x:}) to handle $DS on the respective syllabus */
            val positionDS = ArrayDeque<Int>()

            val arrayLyrics = lyrics.split(Regex("[/_]"))
            for ((i, it) in arrayLyrics.withIndex()) {
                // the special character \1 was used in the lyrics instead of an underscore and
                // \2 instead of /, now I'm restoring them
                val lyricsItem = it.replace('\u0001','_')
                                 .replace('\u0002','/')

                // if contains ${x:} it means I hit the stress point for the $DS
                // save it to reconcile position during append
                if (lyricsItem.contains("\${x:}"))
                    positionDS.add(i)

                // strip D/C comments from the lyrics to be added
                val originalLyrics = lyricsItem.replace(REGEX_STRIP_DC, "")

                // I found in the lyrics a override (like ${x=12}) - do something!
                REGEX_OVERRIDE.findAll(lyricsItem).forEach { match ->
                    val overrideNumber = match.groupValues[1].toInt()
                    val t = stanzaTexts[overrideNumber]
                    if (t == null)
                        return@forEach

                    t.forEach {  firstText ->
                        val overrideMatch = REGEX_VOICE_OVERRIDE.find(firstText)
                        val voiceNum = overrideMatch?.groupValues?.get(1) ?: ""
                        // Each voice digit becomes a prefix, so ${x=12} puts "1.2." in front of
                        // every non-blank piece. Blank pieces stay empty.
                        val voiceRepeat = voiceNum.takeIf { it.isNotEmpty() }
                            ?.map { "$it." }?.joinToString("") ?: ""

                        val overrideString = when (smartLyricsType) {
                            "E" -> smartELyrics(overrideMatch?.groupValues?.get(2) ?: firstText)
                            "Y" -> smartYLyrics(overrideMatch?.groupValues?.get(2) ?: firstText)
                            else -> overrideMatch?.groupValues?.get(2) ?: firstText
                        }

                        // for each voice in my voice, add to my override the specific text
                        for (v in 1..9) {
                            // check if the override at this syllabus want to impact my voice
                            val impactVoice = overrideMatch?.groupValues?.get(1)?.contains(v.digitToChar()) ?: false
                            if (impactVoice) {
                                val overrideText = overrideString
                                    .split(Regex("[_/]"))
                                    .map { if (it.isNotBlank()) voiceRepeat + it else it }
                                    .iterator()
                                // overrideIterator lives outside the syllable loop, so an
                                // override's pieces are used one per following syllable until they
                                // run out. A later override for the same voice replaces the
                                // earlier iterator.
                                overrideIterator[v] = overrideText
                            }
                        }
                    }
                }

                if (overrideIterator.isNotEmpty()) {
                    for ((voice, textIterator) in overrideIterator)
                        if (textIterator.hasNext())
                            setOverrideLyrics(stanzaNumber, i, voice, textIterator.next())
                }

                addLyricsItem(stanzaNumber, i, originalLyrics)
            }

            // if stanza is > 1 than it's possible that the $R! at the first stanza meant
            // that the refrain ran over to other stanzas, so they will be "lined up" here
            // do it once per stanza if refrainBeginsAt is >= 0
            if (refrainBeginsAt >= 0 && stanzaNumber > 1)
                // The copy runs after this stanza's own syllables are stored, so refrain positions
                // overwrite what the stanza itself set there.
                copyRefrainToStanza(stanzaNumber)

            // proceed with $D/$C global comments to be appended at
            // the end of the lyrics that will be more or less aligned with the $DS marker
            val commentsToProcess = if (lyricsComment.isNotEmpty())
                    // Comments from this stanza win. Otherwise the D/C comments gathered from
                    // earlier stanzas are applied again, because globalDComments is never cleared
                    // here.
                    lyricsComment
                else
                    globalDComments

            if (commentsToProcess.isNotEmpty()) {
                for (lyrics in commentsToProcess.toList()) {
                    val dsMatch = Regex("\\$\\{D([^:]*):").find(lyrics)
                    if (dsMatch != null) {
                        // Each ${X:text} becomes just text, so ${D:abc} gives "abc". Nested braces
                        // are still encoded at this point, which keeps the match from stopping at
                        // an inner '}'.
                        val lyricsWithDS = REGEX_LYRICS_COMMENT.replace(lyrics, "$2")
                        val lyricsWithDSDecoded = decodeNestedBraces(lyricsWithDS)
                        val signDS = dsMatch.groupValues[1]
                        val processedLyrics = when (smartLyricsType) {
                            "E" -> smartELyrics(lyricsWithDSDecoded.replace(" _", " "))    // $DS always start with a space - remove the syllabus mark
                            "Y" -> smartYLyrics(lyricsWithDSDecoded)
                            else -> lyricsWithDSDecoded
                        }

                        // check if there were previous $DS on the stanza - if so, pick one and
                        // try to align, otherwise start from the first position of the stanza
                        var pDS = positionDS.removeFirstOrNull() ?: 0
                        // Only a ${DS...} comment is aligned to a ${x:} marker. Any other sign
                        // starts at syllable 0, and the marker taken above is still used up.
                        if (signDS != "S")
                            pDS = 0

                        val arrayLyricsWithDS = processedLyrics.addHyphens().split(Regex("[_/]"))
                        for ((i, xval) in arrayLyricsWithDS.withIndex()) {
                            val processedXVal = xval.replace(REGEX_OVERRIDE_TOKEN,"") // removed x= overrides ${x=xx}

                            // Items past the last existing syllable are dropped by
                            // appendLyricsItem.
                            appendLyricsItem(stanzaNumber, i + pDS, processedXVal)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Errors are only reported. The stanza count update and the clearing of lyricsComment
            // below still happen.
            sharedScreenModel.appendData("\nErr: $e")
        }

        // keeps track of max number of stanzas
        if (stanzaNumber > sharedScreenModel.nbStanzas.value)
            sharedScreenModel.setNbStanzas(stanzaNumber)

        // Cleared so this stanza's comments are not applied to the next one.
        lyricsComment.clear()
    }

    /* Smart Y Notation */

    fun smartYLyrics(lyrics: String): String {
        // collect the comment tags so they can be put back after processing
        val comments = REGEX_COMMENT.findAll(lyrics)
        val commentsIterator = comments.iterator()

        // find the syllabus part and separate with an `_`
        val sequence1 = REGEX_VOWELS_STAGE1.replace(lyrics, "$0_")
        val sequence2 = REGEX_VOWELS_STAGE2.replace(sequence1, "$1_")
        val sequence3 = REGEX_VOWELS_STAGE3.replace(sequence2, "$1_")
            .replace(" "," _")  // add a _ to syllabus that start with a space
            .replace("_\\ _"," ")  // remove _ added to syllabus that start with a space that uses \
            .replace("_\\", "")  // remove \ but keep _ added above, if is not followed by a space
            .replace("_0","")  // remove 0 used to force space at begin of syllabus without using a _

        // handle Malagasy m/n syllables
        val sequence4 = REGEX_MALAGASY_MN.replace(sequence3, "$1$2_$3")
        // Moves the syllable mark after an n', so "_n'" becomes "n'_".
        val loadedLyrics = REGEX_MALAGASY_MN_STAGE2.replace(sequence4,"$1-_").replace("_n'","n'_")

        // restore the original comment tags
        var matchResult = loadedLyrics
        // The n-th tag in the result is replaced by the n-th original tag, in order. Tags beyond
        // the originals are left as they are.
        matchResult = REGEX_COMMENT.replace(matchResult) {
            if (commentsIterator.hasNext()) commentsIterator.next().value else it.value
        }
        matchResult = unpackLyrics(matchResult)
        return matchResult
    }

    private fun loadY(intKey: Int, lyrics: String) {
        smartLyricsType = "Y"
        val smartLyrics = smartYLyrics(lyrics)
        loadL(intKey, smartLyrics)
    }

    /* Smart E Notation - syllabus mark using _ */

    fun smartELyrics(lyrics: String): String {
        // every space starts a new syllable (`_`) unless it is escaped with `\`
        val loadedLyrics = lyrics.replace(" "," _")
            .replace("\\ _"," ")  // remove _ added to syllabus that start with a space that uses \
            .replace("_\\", "")  // remove \ but keep _ added above, if is not followed by a space
            .replace("_/","/")  // drop the _ in front of a /
            .replace("_0","")  // remove 0 used to force space at begin of syllabus without using a _

        return unpackLyrics(loadedLyrics)
    }

    private fun loadE(intKey: Int, lyrics: String) {
        smartLyricsType = "E"
        val smartLyrics = smartELyrics(lyrics)
        loadL(intKey, smartLyrics)
    }

    private fun isDCRefrain(text: String): Boolean {
        return text.startsWith("\${R=}\${D:") && text.endsWith("}")
    }

    /**
     * Collects the comments of the form ${X:...} found in the given lyrics into lyricsComment.
     * D/C comments, and refrains starting with ${R=}${D:, are also added to globalDComments
     * if not already present.
     *
     * @return the lyrics with every D/C comment replaced by a ${x:} position marker
     */
    private fun getLyricsComments(lyrics: String): String {
        val matchResult = REGEX_LYRICS_COMMENT.findAll(lyrics).map { it.value }.toList()
        if (matchResult.isNotEmpty()) {
            // all encoded results here are added to a list to be brought to the next steps of the
            // lyric processing (can be ${L:, ${C: or just normal $D/$C)
            lyricsComment.addAll(matchResult)

            // only add comments that are $D/$C commands to globalDComments
            matchResult.filter { isDCRefrain(it) || REGEX_DC_REFRAIN.containsMatchIn(it) }
                .forEach { refrain ->
                    if (!globalDComments.contains(refrain))
                        globalDComments.add(refrain)
                }
        }

        // replace the D/C tags by a ${x:} marker that keeps their position
        return REGEX_STRIP_DC.replace(lyrics,"\\\${x:}")
    }

    // Each "${D=}...${D!}" block becomes one "${D:...}" comment with its nested braces encoded.
    fun normalizeDBlocks(lyrics: String): String =
        REGEX_D_BLOCK.replace(lyrics) { encodeDBlock(it) }


    /**
     * Private-use characters stand in for "${" and "}" so nested tags do not end the outer one.
     * The input must not already contain them.
     */
    private fun encodeNestedBraces(inner: String): String =
        inner.replace("\${", "\uE000")
            .replace('}', '\uE001')

    private fun decodeNestedBraces(text: String): String =
        text.replace("\uE000", "\${")
            .replace('\uE001', '}')

    /**
     * An open refrain runs to the end until a ${R!} in stanza 1 sets its end.
     */
    private fun defineRefrainFrom(tuoNumber: Int) {
        refrainBeginsAt = tuoNumber
        refrainEndsAt = 99999
        refrainMaxStanza = 99999
    }

    private fun defineRefrainTo(tuoNumber: Int) {
        refrainEndsAt = tuoNumber
    }

    private fun defineRefrainMaxStanza(tuoNumber: Int) {
        refrainMaxStanza = tuoNumber
    }

    private fun copyRefrainToStanza(stanzaNumber: Int) {
        // The end is exclusive: with ${R=} at 3, ${R!} at 7 and ten syllables, indices 3 to 6 are
        // copied. With no ${R=} or ${R!} in stanza 1, refrainEndsAt stays 0, the range is empty
        // and nothing is copied.
        val refrainMax = min(min(refrainEndsAt - 1, stanzaLyrics.size - 1), refrainMaxStanza - 1)
        for (i in refrainBeginsAt..refrainMax) {
            stanzaLyrics[i].setLyrics(stanzaNumber, stanzaLyrics[i].getLyrics(1))
            stanzaLyrics[i].copyAlternativeLyrics(1, stanzaNumber)
            stanzaLyrics[i].copyLitany(1, stanzaNumber)
        }
    }

    private fun addLyricsItem(stanzaNumber: Int, i: Int, lyricsItem: String) {
        // Pads with empty entries so that index i exists before it is set.
        while (stanzaLyrics.size <= i)
            stanzaLyrics.add(POneStanzaLyrics())

        val strippedLyrics: String
        // ${R=} and ${R!} set the refrain bounds only in stanza 1. In a later stanza, ${R!} only
        // limits how far the refrain is copied into it. In every stanza the tag is removed from
        // the stored text.
        if (lyricsItem.contains("\${R=}")) {
            if (stanzaNumber == 1)
                defineRefrainFrom(i)
            strippedLyrics = lyricsItem.replace("\${R=}","")
        } else if (lyricsItem.contains("\${R!}")) {
            if (stanzaNumber == 1)
                defineRefrainTo(i)
            else defineRefrainMaxStanza(i)
            strippedLyrics = lyricsItem.replace("\${R!}","")
        } else strippedLyrics = lyricsItem

        stanzaLyrics[i].setLyrics(stanzaNumber, strippedLyrics)
    }

    private fun appendLyricsItem(stanzaNumber: Int, i: Int, lyricsItem: String) {
        // should not add after the last
        if (stanzaLyrics.size > i)
            stanzaLyrics[i].appendDSLyrics(stanzaNumber, lyricsItem)
    }

    /**
     * Example: with size 2 and index 4, blanks are added at 2 and 3, then the element at 4. An
     * index below the size replaces the existing element.
     */
    fun MutableList<POneVoiceNote>.addWithPadding(index: Int, element: POneVoiceNote) {
        if (index < this.size)
            this[index] = element
        else {
            repeat(index - this.size) { this.add(POneVoiceNote()) }
            this.add(element)
        }
    }

    private val T = mutableListOf<PTemplate>()
    private val N = mutableListOf<POneVoiceNote>()
    private val L = mutableListOf<POneStanzaLyrics>()
    private val O = mutableMapOf<Int, MutableList<String>>()
    
    /**
     * Same walk as getNotePointer, but the pointer also advances past the target block, so the
     * value returned is the total letter count of the whole template, not the target's start.
     */
    fun getNotePointerWithDebug(templatArray: List<String>, targetIdx: Int, sourceLine: String): Int {
        println("\n=== DÉBOGAGE ALIGNEMENT RYTHME / NOTES (CORRIGÉ) ===")

        val bodyOnly = sourceLine.substringAfter(":")
        val expandedBody = expandNotes(bodyOnly)
        val notesList = parseNoteLineToArray("N:$expandedBody")

        println("\n=== ALIGNEMENT STRICT : TEMPLATE -> SOURCE ===")
        println("Ligne Source : ${sourceLine.substringBefore(":")}")
        println("----------------------------------------------------------------------")
        println(String.format("%-5s | %-12s | %-15s | %-10s", "IDX", "BLOC TEMP.", "NOTES SRC", "POINTEUR"))
        println("----------------------------------------------------------------------")

        var currentPointer = 0
        var notesInTargetBlock = mutableListOf<String>()
        var countInTarget = 0

        // Each block consumes as many notes as it has letters, so the block order in templatArray
        // must match the note order in the source line.
        templatArray.forEachIndexed { i, block ->
            val clean = block.replace(Regex("\\$\\{.*?\\}|\\$\\w+"), "")
            val nbLettres = clean.count { it.isLetter() && it.lowercaseChar() != 'z' }

            var blocNotes = List(nbLettres) { offset ->
                notesList.getOrNull(currentPointer + offset) ?: "[VIDE]"
            }

            if (i == targetIdx) {
                countInTarget = nbLettres
                notesInTargetBlock.addAll(blocNotes)
            }

            val displayNotes = blocNotes.joinToString(",")
            val marker = if (i == targetIdx) " [ CIBLE ]" else ""
            // ICI : On utilise %d pour l'index, car i est un Int, pas une String !
            println(String.format("[%3d] | %-12s | %-15s | Index: %d %s", i, block, displayNotes, currentPointer, marker))

            currentPointer += nbLettres
        }

        println("----------------------------------------------------------------------")
        println("RÉSULTAT : Le bloc $targetIdx contient $countInTarget lettre(s).")
        println("Notes pointées dans le fichier source : ${notesInTargetBlock.joinToString(" ET ")}")
        println("Pointeur de départ (offset) : $currentPointer")
        println("======================================================================\n")

        return currentPointer
    }

    /**
     * Returns the index in the expanded note list where block targetIdx starts: the sum of counted
     * letters of all earlier blocks. Example: blocks "dr", "${P}m", "zs" with target 2 give 2 + 1
     * = 3.
     */
    fun getNotePointer(templatArray: List<String>, targetIdx: Int, sourceLine: String): Int {



        val bodyOnly = sourceLine.substringAfter(":")
        val expandedBody = expandNotes(bodyOnly)

        val notesList = parseNoteLineToArray("N:$expandedBody")

        var currentPointer = 0
        var notesInTargetBlock = mutableListOf<String>()
        var countInTarget = 0

        templatArray.forEachIndexed { i, block ->
            val clean = block.replace(Regex("\\$\\{.*?\\}|\\$\\w+"), "")
            // Every letter except z or Z counts as one note slot.
            val nbLettres = clean.count { it.isLetter() && it.lowercaseChar() != 'z' }

            // Positions past the end of the note list show as "[VIDE]" and never throw.
            var blocNotes = List(nbLettres) { offset ->
                notesList.getOrNull(currentPointer + offset) ?: "[VIDE]"
            }

            if (i == targetIdx) {
                countInTarget = nbLettres
                notesInTargetBlock.addAll(blocNotes)
            }

            val marker = if (i == targetIdx) " [ CIBLE ]" else ""

            // Only blocks before the target advance the pointer; the target and later blocks are
            // still walked but add nothing.
            if (i < targetIdx)
                currentPointer += nbLettres
        }

        return currentPointer
    }

    /**
     * Only text before '/' is used as the key, and any key missing from measurePatterns falls back
     * to "4". Example: "4" gives "4444 / 4444 / 4444 / 4444".
     */
    private fun buildTemplatePattern(measure: String): String {

        val measur = measure.substringBefore('/').trim()

        val pattern = measurePatterns[measur.trim()] ?: measurePatterns.getValue("4")
        val group = "4".repeat(pattern.groupSize)
        val groupsPerSegment = List(pattern.groupsPerSegment) { group }
        val segment = groupsPerSegment.joinToString(" ")

        return List(pattern.segments) { segment }.joinToString(" / ")
    }

    suspend fun createNewSolfa(partitionMetadata: PartitionMetadata){
        // Any language other than these two is written as 'L'.
        val langInfo = if (partitionMetadata.language == "Anglais") 'E' else if (partitionMetadata.language == "Malagasy") 'Y' else 'L'
        // 1. On prépare l'URL uniquement si elle n'est pas vide ou par défaut
        val urlPart = if (partitionMetadata.url.isNotBlank() && partitionMetadata.url != "https://") {
            "|u:${partitionMetadata.url}"
        } else ""

        // Each digit of the template becomes "d" for the four note lines, so notes and template
        // have the same number of letters.
        val templatePattern = buildTemplatePattern(partitionMetadata.measure)

        // 2. Construction du contenu de la Solfa
        val notesPattern = templatePattern.replace("[0-9]".toRegex(), "d");
        val solfaLines = listOf(
            "M0:|t:${partitionMetadata.title}|c:${partitionMetadata.key}|r:${partitionMetadata.rhythm}|a:${partitionMetadata.author}|h:${partitionMetadata.composer}|m:${partitionMetadata.measure}$urlPart",
            "U0:z0:$templatePattern",
            "N1: " + notesPattern,
            "N2: " + notesPattern,
            "N3: " + notesPattern,
            "N4: " + notesPattern,
            "$langInfo" + "1:",
        )
        val solfaContent = solfaLines.joinToString(separator = "\n")

        // 3. Nettoyage du nom de fichier
        val safeFileName = partitionMetadata.title
            .ifBlank {"solfa"}
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")

        // The song is saved in the app folder, where the drawer lists it. The same title always
        // maps to the same path, so an earlier file with that name is overwritten.
        val songFile = File(fileRepository.getAppPublicFolder(), "$safeFileName.txt")

        try {
            songFile.writeText(solfaContent)
            println("Fichier créé : ${songFile.absolutePath}")

            // Opened like a song from the drawer: the parse also hands its MIDI file to the player.
            parse(songFile.absolutePath)


        } catch (e: Exception) {
            // Errors are only printed, so the caller gets no failure signal.
            println("Erreur lors de la création du fichier : ${e.message}")
        }
    }


    private fun parseNoteSplitReplacement(matchResult: MatchResult): CharSequence {
        val splitnote = matchResult.groupValues[1]
                .chunked(1) // Créé une liste de ["D", "0", "3"]
                .joinToString("")

        val mainNote = matchResult.groupValues[2]
        // Example: groups "D03" and "m" give "m<{D03}".
        return "$mainNote<{${splitnote}}"

    }


    /**
     * Null, blank, or anything starting with z after trimming, in either case, counts as silent.
     */
    private fun isSilentNote(note: String?): Boolean {
        val value = note?.trim()?.lowercase().orEmpty()
        return value.isEmpty() || value.startsWith("z")
    }

    private fun noteAt(voice: Int, idx: Int): String? {
        // Returns null when the voice or the index is out of range.
        return this.voiceNotes.getOrNull(voice)?.oneVoiceNote?.getOrNull(idx)?.note
    }

    private fun saveTUOEditPart(part: String): CharSequence {
        val part = part.trim();
        // This single symbol, given as a surrogate pair, becomes the bare placeholder $Q.
        if(part == "\uD834\uDD10")
            return "\$Q"
        // Example: "♩=60" becomes "${P=60}", the form the pointer functions strip before counting.
        val partLibelle = part.replace("♩", "P");
        return "\${$partLibelle}";
    }

    private fun updateNotesInLinesMatchValue(it: MatchResult) = it.value
    private fun updateNotesInLinesNotDot(it: String) = it != "."
    private fun updateNotesInLinesMatchValueSecond(it: MatchResult) = it.value
    private fun updateNotesInLinesMatchValueThird(it: MatchResult) = it.value
    private fun updateNotesInLinesMatchValueFourth(it: MatchResult) = it.value
    private fun updateNotesInLinesIsNoteToken(it: String) = it.matches(Regex("[drmfsltDRFSTzw].*"))
    private fun addOrRemoveGridMatchValue(it: MatchResult) = it.value
    private fun addOrRemoveGridNotDot(it: String) = it != "."
    /**
     * Any marker other than "(" or ")" is replaced with an empty string.
     */
    private fun updateMarkerSourceKeep(it: MatchResult) = if (it.value in KEEP_MARKERS) it.value else ""
}
