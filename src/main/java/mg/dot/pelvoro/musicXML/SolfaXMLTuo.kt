/*
 * Holds one time slice of a score: start time, duration, one note letter and one marker list per
 * voice, and lyric text by lyric number. The add and set methods pad the per-voice lists so that
 * any voice index can be written. clone derives a slice with new timing or one shared note. getN
 * reads two neighbouring voices into a VoiceOrder.
 */
package mg.dot.pelvoro.musicXML

import mg.dot.pelvoro.solfa.Transpose

data class SolfaXMLTuo(
    var timeLapse: Int = 0, // time of the note
    var duration: Int = 0, // duration of the note
    var markers: MutableList<MutableList<String>> = mutableListOf(), // markers of each voice
    var oneNote: MutableList<String> = mutableListOf(), // letter of the note of each voice
    val lyrics: MutableList<String> = mutableListOf()
) {

    fun resetMarkers(){
        this.markers = mutableListOf()
    }
    /**
     * Appends empty marker lists until voiceNumber is a valid index, so other voices' slots exist
     * but hold no markers.
     */
    fun addMarker(voiceNumber: Int, marker: String){
        while (this.markers.size <= voiceNumber){
            markers.add(mutableListOf())
        }
        markers[voiceNumber].add(marker)
    }


    fun setTime(newTimeLapse: Int? = null, newDuration: Int? = null): SolfaXMLTuo {
        if (newTimeLapse != null) this.timeLapse = newTimeLapse
        if (newDuration != null) this.duration = newDuration
        return this
    }

    fun setNote(voiceNumber: Int, note: String) {
        // Only slot 0 is padded with ""; other gaps take the new note, so on an empty list
        // setNote(2, "d") gives ["", "d", "d"].
        while (this.oneNote.size <= voiceNumber) {
            if (this.oneNote.isEmpty()) this.oneNote.add("")
            else this.oneNote.add(note)
        }
        this.oneNote[voiceNumber] = note
    }
    /**
     * The outer lists are copied but inner marker lists stay shared with this slice, and lyrics
     * are not passed, so the copy starts with none.
     */
    fun clone(
        timeLapse: Int = this.timeLapse,
        duration: Int = this.duration,
        markers: MutableList<MutableList<String>> = this.markers.toMutableList(),
        oneNote: MutableList<String> = this.oneNote.toMutableList(),
        newNote: String? = null,
        ): SolfaXMLTuo{
            val tmp = SolfaXMLTuo(
                timeLapse,
                duration,
                markers,
                oneNote
            )
            if(newNote!=null){
                // Overwrites every existing voice with newNote and keeps the list length.
                tmp.oneNote.forEachIndexed{ itVoice, _-> tmp.setNote(itVoice, newNote) }
            }
            return tmp
        }

    fun addLyrics(mxLyrics: MXLyric) {
        val number = mxLyrics.number ?: 0
        var text = mxLyrics.text ?: ""
        // Pads with "" up to the lyric number; a missing number becomes 0, the first slot.
        while (number >= this.lyrics.size) {
            this.lyrics.add(this.lyrics.size, "")
        }
        // A syllable that begins or continues a word gets a trailing hyphen, so "la" with syllabic
        // "begin" is stored as "la-".
        if (listOf<String?>("begin", "middle").contains(mxLyrics.syllabic)) text += "-"
        this.lyrics[number] = text
    }
    fun toUString(): String{
        // Joins all voices' markers in voice order after dropping parentheses, so [["(", "."],
        // [")"]] yields ".".
        return this.markers.map{
            marker -> marker.map{ if (it == "(" || it == ")") "" else it }.joinToString("")
        }.joinToString("")
    }


    // compares the notes of the two voices and orders them
    fun getN(voiceOrder: VoiceOrder): VoiceOrder{
        // get the new voiceFirst
        var newVoiceFirst = voiceOrder.voiceFirst

        // Reads voices voiceMin+voiceFirst and voiceMin+1-voiceFirst, so voiceMin 1 and voiceFirst
        // 0 give voices 1 and 2. A missing voice reads as an empty note and an empty marker.
        val (
            noteOne,
            noteTwo,
            markerOne,
            markerTwo
        ) = listOf(
            voiceOrder.voiceMin + voiceOrder.voiceFirst,
            voiceOrder.voiceMin + 1 - voiceOrder.voiceFirst, // other
        ).let {
            listOf(
                if (it[0] in this.oneNote.indices) this.oneNote[it[0]] else "",
                if (it[1] in this.oneNote.indices) this.oneNote[it[1]] else "",
                this.markers.getOrNull(it[0]),
                this.markers.getOrNull(it[1]),
            )
        }.let {
            // Each marker list becomes "(" if it holds one, else ")" if it holds one, else "".
            listOf(
                it[0] as String,
                it[1] as String,
                when{
                    it[2]==null -> ""
                    (it[2] as List<*>).contains("(") -> "("
                    (it[2] as List<*>).contains(")") -> ")"
                    else -> ""
                },
                when{
                    it[3]==null -> ""
                    (it[3] as List<*>).contains("(") -> "("
                    (it[3] as List<*>).contains(")") -> ")"
                    else -> ""
                }

            )
        }

        // compare and reorder the notes
        if (noteOne != noteTwo &&
            !listOf("-", "z").contains(noteOne) &&
            !listOf("-", "z").contains(noteTwo) &&
            Transpose.compareNotes(noteOne, noteTwo) < 0
        ) {
            // The notes differ, neither is "-" or "z", and compareNotes ranks them below zero, so
            // voiceFirst flips and the notes and markers swap places.
            return VoiceOrder(
                voiceOrder.voiceMin,
                1-newVoiceFirst,
                noteTwo, noteOne,
                markerTwo, markerOne
            )
        }
        return VoiceOrder(
            voiceOrder.voiceMin,
            newVoiceFirst,
            noteOne, noteTwo,
            markerOne, markerTwo
        )
    }

}
