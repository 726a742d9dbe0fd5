/*
 * Collects one note's text, split parts and markers during parsing, and toNote turns them into a
 * Note.
 */
package mg.dot.pelvoro.solfa

class PNotes(var note: String, var noteSplit: MutableList<String> = mutableListOf(), private var markers: MutableList<String> = mutableListOf()) {
	fun addMarker(newMarker: String) {
		markers.add(newMarker)
	}

	fun hasMarker(marker: String) : Boolean {
		return markers.contains(marker)
	}

	fun toNote(): Note {
		// Filter out blank split notes
		val validSplits = noteSplit.filter { it.isNotBlank() }

		// Blank splits are dropped first; note "d" with splits ["a", "", "b"] gives "d>{a|b}", and
		// no splits leaves "d" as is.
		val finalNoteStr = if (validSplits.isNotEmpty()) {
			val joinedSplits = if (validSplits.size > 1) {
				validSplits.joinToString("|")
			} else {
				validSplits.joinToString("")
			}
			"$note>{$joinedSplits}"
		} else {
			note
		}

		val newNote = Note(finalNoteStr)
		// The same markers list is passed to the Note, so later changes through either object show
		// up in both.
		newNote.setMarkers(markers)
		return newNote
	}

	fun appendNote(noteSuffix: Char) {
		this.note += "$noteSuffix"
	}

	fun addSplitNote(splitNote: String) {
		noteSplit.add(splitNote)
	}

	fun appendSplitNote(suffix: Char) {
		if (noteSplit.isNotEmpty()) {
			noteSplit[noteSplit.lastIndex] += "$suffix"
		}
	}
}
