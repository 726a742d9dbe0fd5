package mg.dot.pelvoro.solfa

/**
 * Holds the notes of one time unit and renders them as display text; prevTUNote and prevTUO link
 * to the preceding units.
 */
class TUNote {
    private var detailNote = mutableListOf<Note>()

    var prevTUNote : TUNote? = null
    var prevTUO : TimeUnitObject? = null
    var annotations: AnnotatedTUO? = null

    constructor() {
        detailNote = mutableListOf<Note>()
    }

    constructor(detailNote: MutableList<Note>) {
        this.detailNote = detailNote
    }

    /**
     * Takes a String for building a Note then adds it to the list
     */
    fun addNote(noteString: String) {
        val newNote = Note(noteString)
        detailNote.add(newNote)
    }

    /**
     * Pass Note built outside of this object
     */
    fun from(note: Note?) {
        if(note == null)
            detailNote.add(Note(""))
        else
            detailNote.add(note)
    }

    fun addMarker(newMarker: Char, markerBefore: String = "") {
        // A '0' marker with nothing to place before it carries no information, so nothing is
        // added.
        if (newMarker == '0' && markerBefore == "") return

        val lastNote = detailNote.lastOrNull()

        // With no note yet, an empty Note is created to hold the marker so markers are never lost.
        if (lastNote == null) {
            val newNote = Note("")
            // '0' is used only as "no marker"; it is never written into a Note.
            if (newMarker != '0') newNote.addMarker(newMarker.toString())
            if (markerBefore != "") newNote.markBefore(markerBefore)
            detailNote.add(newNote)
        } else {
            if (newMarker != '0') lastNote.addMarker(newMarker.toString())
            if (markerBefore != "") lastNote.markBefore(markerBefore)
        }
    }

    /**
     * Run annotation engine on this TUO; keeps the result only if it has underlines
     * @param voiceNumber voice index passed to the annotation engine
     */
    fun annotate(voiceNumber: Int) {
        val annotatedTUO = AnnotatedTUO(toString(), voiceNumber)
        // Annotations stay null unless the engine produced underlines, so callers can test for
        // null alone.
        annotations = if (annotatedTUO.underlineSpec.isNotEmpty()) annotatedTUO else null
    }

    override fun toString(): String {
        return toString("", "")
    }

    fun toString(fromKey: String = "", toKey: String = "") : String {

        // Notes are concatenated with no separator; all later regex cleanup works on this joined
        // string.
        val staffNote = detailNote.joinToString("")

        // Removes fillers if they're the last notes
        var finalNote = staffNote.replace(Regex("^z\\.- ,[zw-]$"), "")
            .replace(Regex("\\. *,-$"), "")
            .replace(Regex(",-$"), "")
            .replace(Regex("(- *,z|- *,-|0$)"), "-")
            .replace(Regex("([^\\.,])-"), "$1")

        // Turn octave markers into their subscript / superscript equivalent
        finalNote =
            finalNote.replace(Regex("(?<=[drmfsltia]),,,,"), "₄")
                .replace(Regex("(?<=[drmfsltia]),,,"), "₃")
                .replace(Regex("(?<=[drmfsltia]),,"), "₂")
                .replace(Regex("(?<=[drmfsltia]),"), "₁")
                .replace("''''", "⁴")
                .replace("'''", "³")
                .replace("''", "²")
                .replace("'", "¹")

        // Remove unnecessary fillers after notes
        finalNote = finalNote.replace(Regex("[zZ][zZ\\.,]+(?![drmfslt])"), "")
            .replace(Regex("^-\\.,"), "")
            .replace(" ,z", "")
            .replace(Regex("^z\\.z$"), "z")

        // Empty empty
        finalNote = finalNote.replace(Regex("^-.- *,"), "-. ,")

        // Empty empty as last
        finalNote = finalNote.replace(Regex("(?<!,[drmfslt])\\.-\\s*$"), "")

        // Empty as last
        finalNote = finalNote.replace(Regex(" ,-\\s*$"), "")

        // Remove parentheses around single notes (but keep around notes with markers)
        finalNote = finalNote.replace(Regex("\\((-[\\.,;][a-zA-Z][ia]*[₁₂₃₄¹²³⁴]?)\\)"), "$1")

        // Remove a lone empty filler
        finalNote = finalNote.replace(Regex("^-\\.z$"), "")

        // Symbols
        finalNote = finalNote.replace("-",  "\u2015")
            .replace(".", "\u2022")
            .replace("z", "")

        // Adds Modulation
        if(fromKey != "" && toKey != "") {
            // Finds the first solfa syllable with its octave marks; on ">s₁>..." style output the
            // transposed syllable is prefixed between two '>' signs.
            val match = Regex("([drmfslt][ia]?)([₄₃₂₁¹²³⁴',]*)").find(finalNote)
            if (match == null) {
                // Modulation requested but no note found: the whole output is dropped rather than
                // showing fillers alone.
                finalNote = ""
            } else {
                val firstNote = match.value
                val toSolfa = Transpose.transposeToSolfa(firstNote, fromKey, toKey)
                finalNote = ">${toSolfa}>$finalNote"
            }
        }

        return finalNote
    }
}
