package mg.dot.pelvoro.solfa

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Class defining one measure, bar, cell in the code world, which makes the link with markers.
 */
@Stable
class TimeUnitObject(
    val pTemplate: PTemplate,         // the current template
    val prevTUO: TimeUnitObject?,     // previous TUO if any
    countOfN: Int                     // the expected number of N in the template (usually)
) {
    companion object {
        /**
         * The companion fields are shared by every instance; they hold parsing state across
         * consecutive measures and must be reset before a new piece is built.
         */
        var nbBlock = 0                     // global setup: block counter
        var sep1 = ""                       // global setup: before left brace
        var _hasMarker: Boolean by mutableStateOf(false)    // if true, there is a marker to display

        var nbStanzas = 0

        // blockNumber of the last hairpin
        var lastHairPinStart = -1           // -1:no hairpin started
        var lastHairPinSymbol: Char? = null // the last hairpin symbol {<} or {>}

        // interpolation
        var transposeAsIf = ""              // transpose as if the old key was ...
        var transposeTo = ""                // transpose to the new key is

        /**
         * record if the current measure has a marker to display
         */
        fun hasMarker(yes: Boolean) {
            _hasMarker = yes
        }

        /**
         * the new hairpin starts now
         */
        fun startHairPin(hairPinSymbol: Char, hairPinBlock: Int) {
            lastHairPinSymbol = hairPinSymbol
            // Only one hairpin is tracked at a time; starting a new one overwrites the previous
            // start without ending it.
            lastHairPinStart = hairPinBlock
        }

        /**
         * the current hairpin ends
         */
        fun endHairPin() {
            // -1 and a null symbol together mean that no hairpin is open.
            lastHairPinStart = -1
            lastHairPinSymbol = null   // reset the hairpin symbol
        }

        /**
         * change the asIf key
         */
        fun changeTransposeAsIf(asIf: String) {
            transposeAsIf = asIf
        }

        fun changeTransposeTo(to: String) {
            transposeTo = to
        }

    }

    /**
     * Compose recomposes only readers of this state, so UI code must read it for note changes to
     * show.
     */
    var mutableNoteVersion by mutableStateOf(0)  // this variable must be read in the function to ensure recomposition

    private val lyrics = mutableListOf<POneStanzaLyrics>()  // list of lyrics. Could be more than 1
    var sep0 = ""                       // separator before left brace

    /** One item in this tuNotes corresponds to a voice. Index 0 is not used, its name is voiceNumber and is 1..n */
    val tuNotes = mutableListOf<TUNote>()    //  will build the real notes of the voice

    // public properties
    val numBlock: Int = ++nbBlock       // the current block number. must be computed before sep1
    var markerBefore = ""               // marker to show before the measure
    private var annotated = false       // `true` if annotations have been computed


    var transposeNewKey = ""            // new and old keys for the transposition.
    var transposeOldKey = ""            // Transpose will pick the needed pieces from this object information.

    // real time modifications
    // the first time unit object in this piece of music.
    var firstTuoIndex = -1

    /**
     * Voice change markers: key = voiceNumber (1..n), value = formatted marker text.
     */
    val voiceMarkers: MutableMap<Int, String> = mutableMapOf()

    // cached cumulative modulation interval
    private var cachedCumulativeMod: Int? = null

    // initialization
    init {
        // sep1 still holds the separator of the previous block, so sep0 must be read before sep1
        // is overwritten with this template's own separator.
        sep0 = sep1     // what was asked last before this block
        sep1 = this.pTemplate.separatorAfter   // save for next time
        nbStanzas = 0   // reset stanza counter

        annotated = false   // annotate notes only if not already done

        // we use the initial countOfN known parameter for the size to speed-up init
        // It may be inexact, so the number can be superior to the template !
        if (this.pTemplate.template == "") {
            // newly created template: prefill one empty TUNote per expected voice
            for (i in 0..<countOfN) {
                // Slot 0 is filled too, so later addNote calls with voiceNumber 1..n find a TUNote
                // by index; with countOfN 0 nothing is prefilled.
                tuNotes.add(i, TUNote())
            }
        }
    } // init

    /**
     * get the hairpin symbol (<, > or =) if any
     */
    fun hasHairPin(): Char? {
        if (pTemplate.hasMarker("\${<}")) return '<'
        if (pTemplate.hasMarker("\${>}")) return '>'
        if (pTemplate.hasMarker("\${=}")) return '='
        return null
    }

    /**
     * Does the playlet contains a triolet?
     */
    fun isTriolet() = pTemplate.hasMarker("\$T")

    /**
     * Does the playlet contains a Litany?
     */
    fun isLitany() = pTemplate.hasMarker("\${L}")

    /**
     * get the litany text if any, else null
     */
    fun litanyText(stanzaNumber: Int): String? {
        if (!isLitany()) return null
        // collect the litany for the current stanza
        val litanyList = lyrics.firstNotNullOfOrNull { it.getLitany(stanzaNumber) }
        // A blank litany counts as absent, giving null.
        return litanyList?.ifBlank { null } ?: null
    }

    /**
     * Add the lyrics of the current line to the object
     */
    fun addLyrics(lyricsIn: POneStanzaLyrics) {
        this.lyrics.add(lyricsIn)
    }

    /**
     * Add one voice note to the object line.
     */
    private fun addNote(voiceNumber: Int, noteString: String, nextMarker: Char) {
        // A voice index past the end of the list makes tuNotes.add throw, so voices must arrive in
        // order with no gaps.
        val t = tuNotes.getOrNull(voiceNumber)
        if (t != null) {
            t.addNote(noteString)
        } else {
            // get notes of previous TUO to keep ties
            val prevTuNote = prevTUO?.tuNotes?.getOrNull(voiceNumber)

            // voice in tune but N object does not exist
            // 1. Create a new TUNote
            val newTuNote = TUNote()
            newTuNote.prevTUNote = prevTuNote // keep prevTUNote for ties
            newTuNote.prevTUO =
                prevTUO  // keep prevTUO for ascending and descending optimization

            // 2. add the note and this markers to this newTuNote
            newTuNote.addNote(noteString)
            // The markers gathered before any note existed are attached to a voice when it is
            // first created here.
            newTuNote.addMarker('0', markerBefore)

            // 3. add the newTuNote to the tuNotes
            tuNotes.add(voiceNumber, newTuNote)
        }
        // This runs on both branches, so the marker reaches the existing TUNote or the newly added
        // one.
        tuNotes[voiceNumber].addMarker(nextMarker)
    }

    /*
    Add a typed note to the object line.
     */
    fun addNote(voiceNumber: Int, oneVoiceNote: List<PNotes>, nIndex: Int,
        nextMarker: Char) {

        //  this function will get the last definition of the voice note and add it to the TUNote.

        // get current note information.
        val t = oneVoiceNote.getOrNull(nIndex)?.toNote()

        // is TUNote already exists for this voice?
        val o = tuNotes.getOrNull(voiceNumber)
        // The new TUNote links to the same voice in the previous measure so ties can span the bar
        // line.
        if (o == null) {
            // create it
            val tuNote = newTUNote(voiceNumber, t, nextMarker, markerBefore)
            tuNotes.add(voiceNumber, tuNote)
        } else {
            // complete the TUNote with the new or current voice note
            o.from(t)
            if (nextMarker != ' ') o.addMarker(nextMarker)
        }
    }

    /**
     * Record a voice-specific right-side marker (e.g. {X2!}).
     *
     * The index is the voice number (1..n).
     */
    fun addVoiceMarker(voiceNumber: Int, markerText: String) {
        // Blank markers are ignored, and a later marker for the same voice replaces the earlier
        // one.
        if (markerText.isNotBlank()) voiceMarkers[voiceNumber] = markerText
    }

    /**
     * Create the TUNote for the specified voice.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun newTUNote(voiceNumber: Int, thisNote: Note?, newMarker: Char, markerBefore: String): TUNote {
        // get notes of previous TUO if any, to keep prevTUNote for ties
        val prevTuNote = prevTUO?.tuNotes?.getOrNull(voiceNumber)
        // create a new TUNote
        val newTuNote = TUNote()
        newTuNote.prevTUNote = prevTuNote // keep prevTUNote for ties
        newTuNote.prevTUO = prevTUO // keep prevTUO for ascending and descending optimization
        newTuNote.from(thisNote)
        // A blank marker character means no marker, and then markerBefore is not attached either.
        if (newMarker != ' ') newTuNote.addMarker(newMarker, markerBefore)

        return newTuNote
    }

    /**
     * Add a marker to display to the object line.
     */
    fun markBefore(newMarker: Char) {
        markerBefore += newMarker
    }

    /**
     * Add a marker to display to the object line for the specified voice
     */
     fun addMarkerForVoice(newMarker: Char, voiceNumber: Int) {
        val t = tuNotes.getOrNull(voiceNumber)
        if (t != null) {
            t.addMarker(newMarker)
        }
    }

    /**
     * Add a marker to display to the object line.
     */
    fun addMarker(newMarker: Char) {
        // markBefore only if no notes
        if (tuNotes.isEmpty()) markBefore(newMarker)

        // add the marker to all tuNotes
        for (tuNote in tuNotes) {
            tuNote.addMarker(newMarker)
        }
    }

    /**
     * Add blank "w" or "-"
     */
    fun addBlank(voiceNumber: Int, blank: Char) {
        when (blank) {
            '-', 'w' -> addNote(voiceNumber, "-", '0')
            else -> addNote(voiceNumber, "", '0')
        }
    }

    /**
     * get the block number of the TUO
     */
    val num: Int get() = numBlock


    var oldKey: String
        get() = transposeOldKey
        set(theOldKey) {
            transposeOldKey = theOldKey
        }

    /**
     * create a string that represent all notes of the TuObject in multiline form.
     */
    fun noteAsMultiString(): String {
        // The ":" separator is repeated at the start of each line, "!" is shown as "|", and
        // anything else gives no prefix.
        val separateBefore = when (sep0) {      // this, between the two
            ":" -> sep0
            "!" -> "|"
            else -> ""
        }

        // markers put before each note line (currently none)
        val markersBefore = ""

        // special handling for recently created key: Transpose it immediately because it is not possible later.
        // We will transpose the notes if we find a key just before, else we use the previous key.
        val transposeFrom = pTemplate.hasKeyChange()
        // A key change in this template makes its key the old key, and the previous measure's old
        // key, or "Bb" without one, the target of transposition.
        val transposeTo = if (transposeFrom != "") { // we found a NEW key
            transposeOldKey = transposeFrom
            prevTUO?.let { it.transposeOldKey } ?: "Bb"   //todo: bug si la clé est modifiée
        } else if (transposeOldKey != prevTUO?.transposeOldKey) {
            transposeOldKey = prevTUO?.transposeOldKey ?: transposeOldKey
            "" // key may have changed for the first time.
        } else "" // already in memory

        var retour = ""
        // just in case of blank template without indication that will facilitate copy/paste
        if (pTemplate.template == "z") {
            // The placeholder template "z" gives four empty lines that carry only the separator,
            // so it can be copied and pasted.
            var nblanks = 3
            while (nblanks-- > 0) retour += "$separateBefore\n"
            retour += separateBefore
            return retour
        }

        // ----------------------------------- N -----------------------------------
        // transpose the results if needed
        // and remove all BRACKETS_REGEX markes
        // drop(1) remove the unused voice 0
        val lines = tuNotes.drop(1).joinToString("\n") {
            val ret = it.toString(transposeFrom, transposeTo)
            val newLine = BRACKETS_REGEX.replace(ret, "")
            separateBefore + markersBefore + newLine
        }
        return retour + lines
    }

    /**
     * Annotate all notes of the object
     */
    fun annotate() {
        // The flag makes annotation run once per object, so calling it again does not repeat the
        // work.
        if (!annotated) {
            tuNotes.forEachIndexed { index, note ->
                note.annotate(index)
            }
            annotated = true
        }
    }

    /**
     * get the list of the annotations for the object line
     */
    fun annotations() = tuNotes.mapNotNull { it.annotations }

    /**
     * concatenate all stanzas by adding them up and putting them on separate lines
     */
    fun lyricsAsMultiString(stanzaNumber: Int): String {
        val reducer = mutableListOf<String>()

        for (lyric in lyrics) {
            val l = lyric.toList(stanzaNumber)
            for ((index, line) in l.withIndex()) {
                // Make sure the list is big enough
                while (reducer.size <= index) reducer.add("")
                // Each line index collects the matching line from every lyrics source, each part
                // preceded by a non-breaking space; missing rows start out empty.
                reducer[index] = reducer[index] + "\u00A0" + line   // add a blank to separate lyrics of the line
            }
        }
        return reducer.joinToString("\n")
    }

    /**
     * get the list of single syllables that constitute one measure for karaoke mode in the appropriate stanza.
     */
    fun getSingleSyllable(stanzaNumber: Int): List<String> {
        val finalLines = mutableListOf<String>()

        for (stanzaLyrics in lyrics) {
            val lines = stanzaLyrics.toList(stanzaNumber)

            // Assign lines to the correct rows in finalLines
            lines.forEachIndexed { index, s ->
                val trimmed = s.trim()
                // Here parts are joined by a plain space and trimmed, so karaoke syllables carry
                // no leading separator.
                if (index < finalLines.size) {
                    finalLines[index] = "${finalLines[index]} $trimmed".trim()
                }
                else finalLines.add(trimmed)
            }
        }

        return finalLines
    }

    /**
     * Calculate the cumulative chromatic interval (in semitones) accumulated from all
     * modulation markers of the previous measures through this one.
     *
     * Returns 0 when no modulation has occurred before or at this measure.
     * A semitone is one step in the chromatic scale.
     * Result is cached once computed.
     */
    val cumulativeModulationInterval: Int get() {
        // Return cached result if available
        cachedCumulativeMod?.let { return it }

        // The measure's own note text is scanned for a modulation token; it runs
        // noteAsMultiString, so that method's side effects on transposeOldKey happen here too.
        val all = noteAsMultiString()
        var modDelta = 0
        for (rawToken in MOD_TOKEN_SPLIT_REGEX.split(all)) {
            val m = MODULATION_REGEX.matchEntire(Transpose.fromSolfaCode(rawToken.trim())) ?: continue
            val oldIdx = Transpose.noteToNumber.indexOf(m.groupValues[1])
            val newIdx = Transpose.noteToNumber.indexOf(m.groupValues[3])
            // A token whose note names are not in Transpose.noteToNumber is ignored rather than
            // counted as zero.
            if (oldIdx == -1 || newIdx == -1) continue
            val oldAbsolute = oldIdx + Transpose.octaveToInt(m.groupValues[2]) * 12
            val newAbsolute = newIdx + Transpose.octaveToInt(m.groupValues[4]) * 12
            // Only the first matching token counts. An octave is 12 semitones, so an old note at
            // index 0 with octave 1 (absolute 12) and a new note at index 2 with octave 0
            // (absolute 2) give a delta of 10.
            modDelta = oldAbsolute - newAbsolute
            break // first modulation only: detect direction once
        }
        // Calculate and cache the result
        val prevInterval = prevTUO?.cumulativeModulationInterval ?: 0
        val result = prevInterval + modDelta
        cachedCumulativeMod = result
        return result
    }

} // TimeUnitObject
