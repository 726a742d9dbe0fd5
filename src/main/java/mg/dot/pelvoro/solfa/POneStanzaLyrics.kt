/*
 * Keeps lyrics by stanza number, plus alternative lyrics keyed by stanza and voice, and litany
 * text taken from ${L:...} or ${L=...} tags. The lyrics list starts with one empty entry at index
 * 0, and setLyrics pads it with empty strings up to the requested stanza, so getLyrics throws for
 * a stanza above that range.
 */
package mg.dot.pelvoro.solfa

class POneStanzaLyrics {
	companion object {
		/**
		 * Group 1 captures everything after "L:" or "L=" up to the closing brace.
		 */
		private val REGEX_LITANY = "\\$\\{L[:=]([^\\}]*)\\}".toRegex()
	}

	private val lyrics : MutableList<String> = mutableListOf("")
	private val alternativeLyrics : MutableMap<Int, MutableMap<Int, String>> = mutableMapOf()
	private val litany: MutableMap<Int, String> = mutableMapOf()

	fun getLitany(stanzaNumber: Int): String? {
		return litany[stanzaNumber]
	}

	fun copyLitany(fromStanzaNumber: Int, toStanzaNumber: Int) {
		litany[fromStanzaNumber]?.let {
			litany.putIfAbsent(toStanzaNumber, it)
		}
	}

	fun getLyrics(stanzaNumber: Int) : String {
		return lyrics[stanzaNumber]
	}

	fun setLyrics(stanzaNumber: Int, lyrics: String) {
		while (this.lyrics.size <= stanzaNumber) {
			this.lyrics.add("")
		}
		// Each litany tag's trimmed text is joined with spaces, so "${L: Amen }x${L=Yes}" gives
		// "Amen Yes"; an empty result leaves any earlier litany for the stanza untouched.
		val litanyText = REGEX_LITANY.findAll(lyrics)
			.map { it.groupValues[1].trim() }
			.filter { it.isNotEmpty() }
			.joinToString(" ")
		if (litanyText.isNotEmpty()) {
			litany[stanzaNumber] = litanyText
		}
		// Every ${...} tag, plus one hyphen right after it, is then removed from the stored text.
		val cleanLyrics = lyrics.replace("\\$\\{[^\\}]*\\}-?".toRegex(), "")
		this.lyrics[stanzaNumber] = cleanLyrics
	}

	fun setAlternativeLyrics(stanzaNumber: Int, voiceNumber : Int, text: String) {
		alternativeLyrics.getOrPut(stanzaNumber) { mutableMapOf() } [ voiceNumber ] = text
	}

	fun copyAlternativeLyrics(fromStanzaNumber: Int, toStanzaNumber: Int) {
		alternativeLyrics[fromStanzaNumber]?.let {
			// The inner map is copied so later edits to one stanza don't change the other, and an
			// existing target entry is kept.
			alternativeLyrics.putIfAbsent(toStanzaNumber, it.toMutableMap())
		}
	}

	override fun toString(): String {
		// Only stanza 1 is shown, followed by the alternative lyrics of all stanzas, one per line.
		val alternativeL = alternativeLyrics.values.flatMap { it.values }.joinToString("\n")
		return if (alternativeL != "") {
			lyrics.getOrElse(1) { "" } + "\n" + alternativeL
		} else {
			lyrics.getOrElse(1) { "" }
		}
	}

	fun appendDSLyrics(stanzaNumber: Int, lyrics:String) {
		// Does nothing when no slot exists yet for the stanza.
		if (this.lyrics.size > stanzaNumber)
			this.lyrics[stanzaNumber] += "\n" + lyrics
	}

	fun toList(stanzaNumber: Int) : MutableList<String> {
		var alternativeLyricsList = alternativeLyrics[stanzaNumber]?.values?.toList() ?: emptyList()
		var result = if (this.lyrics.size > stanzaNumber)
			this.lyrics[stanzaNumber].split("\n").toMutableList()
		else
			mutableListOf()
		// Alternatives go right after the first lyric line, so lines [a, b] with alternatives [x]
		// give [a, x, b].
		if (result.isNotEmpty() && alternativeLyricsList.isNotEmpty()) {
			result.addAll(1, alternativeLyricsList)
		} else {
			result.addAll(alternativeLyricsList)
		}

		return result
	}
}
