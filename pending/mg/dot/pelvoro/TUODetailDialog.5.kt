package mg.dot.pelvoro

import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.solfa.TUOEditState

// Checks that the syllable count of the lyrics matches the number of note slots in the template.
// Each backslash in the input merges two syllables into one.
private fun validateLyricsInput(cleanInput: String, template: String): Boolean {
    val vowels = "aeiouy\u00f2\u00e0\u00e9\u00ec\u1ef3AEIOUY"
    // Any letter except 'z' marks a note slot, so a template "D.D z" expects two syllables.
    val expectedSyllableCount = template.count { it.lowercaseChar() != 'z' && it.isLetter() }
    // Each match takes leading consonants, one vowel run and trailing consonants, so adjacent
    // vowels form a single syllable.
    val syllableRegex = Regex("[^$vowels]*[$vowels]+[^$vowels]*", RegexOption.IGNORE_CASE)
    val foundSyllables = syllableRegex.findAll(cleanInput).toList()
    val rawSyllableCount = foundSyllables.size
    val backslashCount = cleanInput.count { it == '\\' }
    // Each backslash removes one syllable from the raw count, and the result never drops below 1,
    // so "a\e" with two vowel groups counts as a single syllable.
    val actualSyllableCount = if (backslashCount > 0) {
        (rawSyllableCount - backslashCount).coerceAtLeast(1)
    } else {
        rawSyllableCount
    }
    return actualSyllableCount == expectedSyllableCount
}

// Merges the rhythmic templates of the four voices into a single template.
fun getGlobalTemplate(editState: TUOEditState): String {
    val voiceTemplates = (0..3).map { voiceIdx ->
        val notes = editState.notesByVoice[voiceIdx] ?: ""
        val filteredNotes = Solfa.REGEX_NOTE_TOADD.replace(notes, "\$3\$4").replace("<", "")
        val tpl = Regex("[()]").replace(notesToTemplate(filteredNotes), "")
        tpl
    }
    val rythmicTemplates = voiceTemplates
    // With no voices the loop runs once over empty templates and yields a single blank.
    val maxLen = rythmicTemplates.maxOfOrNull { it.length } ?: 1
    val result = StringBuilder()
    for (i in 0 until maxLen) {
        val chars = rythmicTemplates.mapNotNull { it.getOrNull(i) }.toSet()
        val previousChars = if (i > 0) {
            rythmicTemplates.mapNotNull { it.getOrNull(i - 1) }.toSet()
        } else {
            "".toSet()
        }
        val activeChars = rythmicTemplates.mapNotNull { it.getOrNull(i) }
        val isAllHyphen = activeChars.isNotEmpty() && activeChars.all { it == '-' }
        // A note in any voice wins over separators; a blank right after a dot becomes 'z'
        val combinedChar = when {
            'D' in chars -> 'D'
            // A hyphen survives only when every voice still reaching this position has one; a
            // shorter voice does not block it.
            isAllHyphen -> '-'
            '.' in chars -> '.'
            ',' in chars -> ','
            '.' in previousChars && ' ' in chars -> 'z'
            else -> ' '
        }
        // A comma replaces a blank just before it, so "D ," becomes "D,".
        if (combinedChar == ',' && result.isNotEmpty() && result.last() == ' ') {
            result.deleteCharAt(result.length - 1)
        }
        val lastChar = if (result.isNotEmpty()) result.last() else null
        // Avoid doubling dots and commas
        if (!(combinedChar == '.' && lastChar == '.') && !(combinedChar == ',' && lastChar == ',')) {
            result.append(combinedChar)
        }
    }
    return result.toString()
}

// Converts solfa notes into a template: 'D' for a note, separators kept, blanks as spaces.
private fun notesToTemplate(notes: String): String {
    if (notes.isEmpty()) {
        // An empty voice becomes a single 'z', which counts as no syllable during lyrics
        // validation.
        return "z"
    }
    val cleaned = Regex("[\u00b3\u2083\u00b2\u2082\u00b9\u2081]")
        .replace(notes.replace("\u2015", "-").replace("\u2022", "."), "")
        .replace("di", "D")
        .replace("ri", "R")
        .replace("fi", "F")
        .replace("si", "S")
        .replace("ta", "T")
    val noteRegex = Regex("([drmfsltDRFSTz][ia]?|[.,()\\s-])")
    val template = StringBuilder()
    val matches = noteRegex.findAll(cleaned)
    for (match in matches) {
        val value = match.value
        if (Regex("[.,-]").matches(value)) {
            template.append(value)
            continue
        }
        if (value.trim().isEmpty()) {
            template.append(" ")
            continue
        }
        if (Regex("[()]").matches(value)) {
            // Parentheses contribute nothing, so grouping never shifts the position of a note.
            template.append("")
            continue
        }
        template.append("D")
    }
    return template.toString()
}
