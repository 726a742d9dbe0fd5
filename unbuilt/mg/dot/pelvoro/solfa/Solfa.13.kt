/*
 * Parses a sol-fa song text, fed in line by line, into header metadata, a bar template, note
 * sequences and MIDI output for each voice, lyric stanzas and grouped O lines. Header lines should
 * go through parseMeta before loadU and loadN, because both read the meter from meta["m"] and
 * voice 1 reads the key from meta["C"]; without them, 4/4 and C apply. loadU turns the template
 * line into T items and publishes the measure and the lead-in silence on the shared screen model.
 * loadN walks one voice character by character, counting 60 units per beat, and hands each
 * finished note to pushMidi. Lyrics pass through unpackLyrics into L, and setOverrideLyrics adds
 * alternatives to any stanza slot.
 */
package mg.dot.pelvoro.solfa

import kotlin.jvm.internal.Ref
import mg.dot.pelvoro.midi.MidiPitch
import unnamed.SharedScreenModel

/**
 * Nothing here clears the lists or maps, so feeding a second song into the same instance appends
 * to the first song's data.
 */
class Solfa(private val sharedScreenModel: SharedScreenModel) {
    // Template items built from the U line
    private val T: MutableList<PTemplate> = mutableListOf()
    // Notes, one entry per voice
    private val N: MutableList<POneVoiceNote> = mutableListOf()
    // Lyrics, one entry per stanza
    private val L: MutableList<POneStanzaLyrics> = mutableListOf()
    // O lines grouped by index
    private val O: MutableMap<Int, MutableList<String>> = mutableMapOf()
    /**
     * Holds one MidiPitch snapshot per loadN call, appended in call order rather than by voice
     * number.
     */
    private val pitches: MutableList<MidiPitch> = mutableListOf()
    /**
     * Keeps the raw line last passed to loadT, before its markers are pulled out.
     */
    private var templateString: String = ""
    /**
     * Header values keyed by the first character of their line; parseMeta also stores the matched
     * key under "C".
     */
    private val meta: MutableMap<String, String> = mutableMapOf()

    companion object {
        // Matches a "[count|body]" repetition with no nested brackets; lyrics use the count-less
        // "[|body]" form on the next line.
        private val REGEX_REPETITION = Regex("\\[\\d+\\|([^\\[\\]]+)\\]")
        private val REGEX_LYRICS_REPETITION = Regex("\\[\\|([^\\[\\]]+)\\]")
        private val REGEX_COMMENT = Regex("&([a-zA-Z]+)")
        private val REGEX_ADD_HYPHENS1 = Regex("\\s\\*[\\^~]*([^\\^~*-])")
        private val REGEX_ADD_HYPHENS2 = Regex("-\\s\\*\\*[\\^~]*([^\\^~*-])")
        private val REGEX_ADD_HYPHENS3 = Regex("\\s\\*\\*\\^*~*( -_)?\$")
        // Captures a single digit or capital letter between asterisks, which decodeDuration turns
        // into a number.
        private val REGEX_SILENT_DUR = Regex("\\*([\\dA-Z])\\*")
        // The lazy first group lets a trailing m or M fall into the minor flag: "Am" gives "A" and
        // "m", while "Bb" backtracks to "Bb" with no flag because the lookahead will not stop
        // before a letter.
        private val REGEX_KEY = Regex("([a-zA-Z#♭]+?)\\s*([mM]?)(?![a-zA-Z#♭])")
    }

    /**
     * nextDuration is the time still owed in the current beat and midiDuration is the length
     * gathered for the pending note named in lastNoteString. pushMidi receives the same Ref
     * holders, so it works on the same mutable cells. A beat is 60 units, so '.' splits it at 30
     * and ';' at 15 or 45.
     */
    private fun loadN(voiceNumber: Int, line: String, templateComments: List<String>) {
        val midiDuration = Ref.IntRef()
        var nextDuration = 0
        val lastNoteString = Ref.ObjectRef<String>().apply { element = "" }
        var lastPhysicalNote = ""
        val midiPitch = MidiPitch(voiceNumber)
        val nextComment = mutableListOf<String>()
        // -1 means no triplet is active; "$T" sets it to 2 so that the next three notes are timed
        // at a fixed 20 units.
        var trioletCount = -1
        var nextTrioletDuration = 0

        midiPitch.currentVoiceNumber(voiceNumber)
        // Only voice 1 emits key and measure events. It takes the key from the screen model first,
        // then from the c: header, then falls back to C.
        if (voiceNumber == 1) {
            val rawKey = sharedScreenModel.songKey.value.ifEmpty { meta["C"] ?: "C" }
            val interval = sharedScreenModel.transpositionInterval.value
            val isMinor = rawKey.endsWith("m", ignoreCase = true)
            val transposedKey = Transpose.transposeKey(rawKey, interval)

            midiPitch.initKey(transposedKey, isMinor)
            pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment, "meta")
            // The measure event and the meta event after it are pushed only when initMeasure
            // reports true.
            if (midiPitch.initMeasure(meta["m"] ?: "4/4")) {
                pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment, "measure")
                pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment,"meta")
            }
        }

        // lastIt is the previous character; lastSignificantIt skips '~' so that a tie mark does
        // not hide a preceding '.', ';' or '-'.
        var lastIt = ' '
        var lastSignificantIt = ' ' // Ignores the ~ for the space calculus
        var beatPos = 0
        val newN = POneVoiceNote()
        // Repetitions are expanded before the scan, so each repeated note gets its own duration
        // and MIDI event.
        val lineRepeated = REGEX_REPETITION.replace(line) { expandRepetition(it) }
        var commentNumber = -1
        // A split opens only when '<' is directly followed by '{'; any unlisted character between
        // them cancels it. Inside a split, notes and octave marks go to the split note and not to
        // timing.
        var inSplit = false
        var expectSplitBrace = false

        for (i in lineRepeated.indices) {
            val ch = lineRepeated[i]
            when (ch) {
                '|', '!', '/', ':' -> {
                    // Precedence groups this as (ch is '|' after '[') or (previous character is a
                    // separator), so runs of separators and "[|" do not start another beat.
                    if (ch == '|' && lastIt == '[' || "|:!/".indexOf(lastIt) >= 0) {
                        // Skip
                    } else {
                        // The rest of the previous beat is credited to the pending note, except
                        // after '-', whose own branch has already added it.
                        if (nextDuration > 0 && lastIt != '-') {
                            midiDuration.element += nextDuration
                        }
                        // A note that has no time yet after a '.' or ';' gets the remainder of the
                        // beat: beatPos 30 gives 60 - 30 = 30.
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
                    expectSplitBrace = true
                }
                '\'', ',' -> {
                    if (!inSplit) {
                        newN.appendLastNote(ch)
                        lastNoteString.element += ch
                        if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote += ch
                    } else {
                        newN.appendLastSplitNoteSuffix(ch)
                    }
                }
                '.' -> {
                    // Example: after a separator nextDuration is 60, so for "d.r" the last branch
                    // gives d 60 - 30 = 30 and leaves 30 owed to r.
                    beatPos = 30
                    // A '.' right after ';' first flushes the pending note and starts a 15-unit
                    // rest.
                    if (lastIt == ';' || lastSignificantIt == ';') {
                        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                        lastNoteString.element = "z"
                        midiDuration.element = 15
                        nextDuration = 30
                    }
                    // After '-' the prolongation has already taken the whole owed time, so the
                    // excess over 30 is taken back: with 60 owed, midiDuration changes by -30.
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
                    // Rounds beatPos up to the next quarter: below 15 becomes 15, below 30 becomes
                    // 30, anything else becomes 45.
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
                        // When nothing is owed, an existing length is cut by 45, so a pending 60
                        // becomes 15.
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
                    // 'a' and 'i' extend the pending note's name, and also the last sounded pitch
                    // unless that is a rest.
                    lastNoteString.element += ch
                    if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote += ch
                }
                'i' -> {
                    lastNoteString.element += ch
                    if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote += ch
                }
                'D', 'R', 'F', 'S', 'T', 'd', 'r', 'm', 'f', 's', 'l', 't', 'Z', 'z', '-' -> {
                    var isTripletNote = false
                    // Each of the next three notes flushes the pending note at a fixed 20 units;
                    // once the count drops below zero, a full 60 units is owed again.
                    if (trioletCount >= 0) {
                        isTripletNote = true
                        midiDuration.element = 20
                        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                        if (--trioletCount < 0) {
                            nextDuration = 60
                        }
                    }

                    // Capitals select the chromatic names, so 'T' becomes "ta", while 'Z' is
                    // simply lowercased to a rest.
                    var noteString = ch.lowercaseChar().toString()
                    noteString = when (ch) {
                        'T' -> "ta"
                        'D' -> "di"
                        'R' -> "ri"
                        'F' -> "fi"
                        'S' -> "si"
                        else -> noteString
                    }

                    // Split notes are recorded in newN only and do not change durations or MIDI.
                    if (inSplit) {
                        newN.appendLastSplitNote(noteString)
                    } else {
                        newN.addItem(noteString)
                        when (noteString) {
                            "'", ",", "(", ")", "{", "}" -> {} // Ignore
                            "z" -> {
                                // Consecutive rests merge into one event by adding the owed time,
                                // or a whole beat when nothing is owed.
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
                                // A '-' after a rest ends the rest and sounds the last pitch
                                // again, or "s" when no pitch is known yet.
                                if (lastNoteString.element == "z") {
                                    pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                                    lastNoteString.element = if (lastPhysicalNote.isNotEmpty() && lastPhysicalNote != "z") lastPhysicalNote else "s"
                                }
                                // Each '-' adds the owed time, or 60 units when nothing is owed,
                                // and in that case it also owes a full beat.
                                midiDuration.element += if (nextDuration > 0) nextDuration else 60
                                if (nextDuration == 0) nextDuration = 60
                            }
                            else -> {
                                // An ordinary note flushes the previous note, whose length is now
                                // complete.
                                pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
                                lastNoteString.element = noteString
                                lastPhysicalNote = noteString
                            }
                        }
                    }
                }
                '&' -> {
                    // Each '&' takes the next template comment in order; if the list has run out,
                    // the '&' does nothing.
                    commentNumber++
                    templateComments.getOrNull(commentNumber)?.let {
                        nextComment.add(it)
                        if (it == "\$T") {
                            // Example: with 60 owed, the triplet takes 40 and 20 stays owed.
                            nextTrioletDuration = 2 * nextDuration / 3
                            trioletCount = 2
                            nextDuration -= nextTrioletDuration
                        }
                    }
                }
                '@' -> {
                    // '@' ends the note early with a rest, unless a '-' comes before the next note
                    // or separator, in which case the note keeps sounding.
                    if (!inSplit && lastNoteString.element != "z") {
                        // Check whether a '-' comes before the next note or bar line
                        var isProlongation = false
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
            if (ch != '~') lastSignificantIt = ch
            lastIt = ch
        }

        // Flushes the last pending note, then stores the notes and a snapshot of the pitch state
        // that ends on a zero-length rest.
        pushMidi(midiPitch, this, midiDuration, lastNoteString, nextComment)
        N.addWithPadding(voiceNumber, newN)
        midiPitch.setNote("z", 0)
        pitches.add(midiPitch.copy())
    }

    /**
     * Splits the template at separators into PTemplate items and pulls out "$" markers. A marker
     * is two characters such as "$T", or runs through '}' when its second character is '{'. Its
     * position counts the non-marker characters since the last separator. Example: "ab|$Tc" yields
     * ("ab", "|", []) and ("c", "}", [$T at 0]).
     */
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
                if (ch == '}' || tMarker.length == 2 && ch != '{') {
                    TimeUnitObject.hasMarker(true)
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
                            // The markers are copied because nextMarker is cleared and reused for
                            // the next item.
                            val newTemplateItem = PTemplate(nextTemplate, ch.toString(), nextMarker.toMutableList())
                            T.add(newTemplateItem)
                            nextMarker.clear()
                            nextTemplate = ""
                            templateOffset = offset
                        }
                        else -> nextTemplate += ch
                    }
                }
            }
        }
        val newTemplateItem = PTemplate(nextTemplate, "}", nextMarker)
        T.add(newTemplateItem)
    }

    /**
     * Maps a one-character duration code to its count, so "K" gives 20; unknown codes give 0, the
     * same as "0".
     */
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
        // Takes the meter numerator from the m: header: "3/4" gives 3, and a missing or
        // non-numeric header gives 4.
        val measure = (meta["m"] ?: "4/4").split("/")[0].toIntOrNull() ?: 4
        val uObject = ParseULine(line, measure)
        val parsedULine = uObject.parsed()
        loadT(parsedULine)
        // The silence marker is read from the raw line, not the parsed one; when none is found the
        // code is "0", which decodes to 0.
        val silentDuration = REGEX_SILENT_DUR.find(line)?.groupValues?.get(1) ?: "0"
        sharedScreenModel.measureInt = measure
        sharedScreenModel.silentDurBefr = decodeDuration(silentDuration)
    }

    fun loadO(index: Int, line: String) {
        // Lines that share an index are kept in the order they arrive.
        O.getOrPut(index) { mutableListOf() }.add(line)
    }

    /**
     * Expects lines of the form key, colon, value: the first character is the key and everything
     * after the second character is the value, so "t:Title" stores "Title" under "t". A leading
     * space or an "M" key stores nothing.
     */
    fun parseMeta(line: String) {
        if (line.trim() == "") {
            return
        }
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
            // The key name is matched against Transpose.keyToNumber ignoring case. The table's own
            // spelling, with "m" appended for a minor key, becomes the song key and the
            // transposition base; a name not in the table changes nothing.
            val c = line.substringAfter("c:")
            val matchResult = REGEX_KEY.find(c)
            if (matchResult != null) {
                val numericKey = matchResult.groupValues[1]
                val isMinor = matchResult.groupValues[2].isNotEmpty()
                Transpose.keyToNumber.firstOrNull { it.equals(numericKey, ignoreCase = true) }?.let { tonality ->
                    val baseKey = if (isMinor) "${tonality}m" else tonality
                    meta["C"] = baseKey
                    sharedScreenModel.setSongKey(baseKey)
                    sharedScreenModel.transposeAsIf = baseKey
                }
            }
        }
    }

    // ucfirst 1 meta line
    private fun String.uppercaseFirstMeta(): String {
        // Drops the key and colon and capitalizes the value, so "t:hello" becomes "Hello"; lines
        // shorter than three characters give an empty string.
        if (length < 3) return ""
        return this[2].uppercaseChar() + substring(3)
    }

    // Transform * into -_  (syllable)
    private fun String.addHyphens(): String {
        // Each replacement works on the previous one's output, so the order matters. Steps three
        // and four fold the " -_" and "--_" sequences left by the first two, and the last step
        // removes a trailing star group at the end of the line.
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
        // Comments are matched on the raw text first, so the iterator hands out the original
        // matches, in order, to each &tag found after repetition expansion and hyphenation.
        val comments = REGEX_COMMENT.findAll(lyrics)
        val commentsIterator = comments.iterator()
        var loadedLyrics = REGEX_LYRICS_REPETITION.replace(lyrics) { expandLyricsRepetition(it) }
        loadedLyrics = loadedLyrics.addHyphens()
        return REGEX_COMMENT.replace(loadedLyrics) { expandComment(commentsIterator, it) }
    }

    private fun loadL(stanzaNumber: Int, lyrics: String) {
        val unpackedLyrics = unpackLyrics(lyrics)
        loadLyrics(stanzaNumber, unpackedLyrics)
    }

    fun setOverrideLyrics(stanzaNumber: Int, i: Int, voice: Int, text: String) {
        // Pads L with empty stanzas until index i exists; with L empty and i equal to 2, three
        // entries are added.
        while (L.size <= i) L.add(POneStanzaLyrics())
        L[i].setAlternativeLyrics(stanzaNumber, voice, text)
    }

}
