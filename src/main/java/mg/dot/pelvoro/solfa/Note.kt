package mg.dot.pelvoro.solfa

class Note(
	val note: String,
	private var separator: String = "",
) {
	var marker : MutableList<String> = mutableListOf()
	var markerBefore: String = ""

	/**
	 * Add a marker to the list of markers unless it is already present
	 */
	fun addMarker(newMarker: String) {
		if (marker.contains(newMarker)) {
			return
		}
		marker.add(newMarker)
	}

	/**
	 * Replace the list of markers with the given one
	 */
	fun setMarkers(newMarkers: MutableList<String>) {
		// The given list is stored as is, not copied, so later changes by the caller show up in
		// this note.
		this.marker = newMarkers
	}

	fun hasMarker(symbol : String) : Boolean {
		return this.marker.contains(symbol)
	}

	fun markBefore(newMarker: String) {
		markerBefore += newMarker
	}

	private fun asMarker(text: String) : String {
		return when (text) {
			"(" -> ""
			"," -> " ,"
			else -> text
		}
	}

	override fun toString(): String {
		var result = ""
		// An opening parenthesis marker is printed before the note, so asMarker drops it from the
		// trailing markers to avoid printing it twice.
		if (marker.contains("(")) {
			result += "("
		}
		// Each character of markerBefore is treated as its own marker, so "(," prints as " ,"
		// before the note.
		result += markerBefore.toCharArray().joinToString(separator="") { asMarker("$it") } + note + marker.joinToString(separator="") { asMarker(it) }
		return result
	}
}
