/*
 * Builds one voice's list of notes, appending characters to the last note or its last split part.
 */
package mg.dot.pelvoro.solfa

class POneVoiceNote {
	companion object {
		/**
		 * Shared by all instances; queued markers are handed to whichever note addItem creates
		 * next.
		 */
		var nextMarkers : MutableList<String> = mutableListOf()
	}
	val oneVoiceNote : MutableList<PNotes> = mutableListOf()

	private var nextNote = ""

	fun addNextMarker(marker: Char) {
		nextMarkers.add("$marker")
	}

	fun appendLastNote(note: Char) {
		oneVoiceNote.lastOrNull()?.appendNote(note)
	}

	fun appendLastMarker(marker: Char) {
		oneVoiceNote.lastOrNull()?.addMarker("$marker")
	}

	fun addItem(noteString: String = "") {
		val newNote = PNotes(noteString, mutableListOf(), nextMarkers)
		oneVoiceNote.add(newNote)
		nextNote = ""
		// A fresh list is needed because the old one now belongs to the new note.
		nextMarkers = mutableListOf()
	}

	fun appendLastSplitNote(splitNote : String) {
		oneVoiceNote.lastOrNull()?.addSplitNote(splitNote)
	}

	fun appendLastSplitNoteSuffix(suffix : Char) {
		oneVoiceNote.lastOrNull()?.appendSplitNote(suffix)
	}
}
