/*
 * Shifts tonic sol-fa notes between keys and by semitone steps. Each note is parsed with
 * REGEX_ONE_NOTE into syllable, octave marks and trailing text. transpose turns the syllable into
 * a chromatic index from noteToNumber, adds the key difference from keyIndex and the alteration,
 * wraps into octaves and rebuilds the marks through octaveToInt and intToOctave. The transposeTo
 * wrappers reshape that result as one-letter code, a number or a name-octave pair, while
 * transposeText runs it over whole score text and tracks bridge-note key changes line by line. Key
 * helpers shift or classify key names, and chooseKey offers a key from a drop-down; all shared
 * data are read-only lists and regexes in the companion object.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no instance state; every member lives in the companion object and is called as
 * Transpose.member.
 */
class Transpose {

    companion object {
        /**
         * Group 1 is the syllable (one of drmfslt plus an optional i or a), group 2 the run of
         * octave marks, group 3 whatever follows; the ^ anchor makes find match only at the start.
         * A syllable such as "la" fits the pattern but is not in noteToNumber, so callers get
         * index -1.
         */
        val REGEX_ONE_NOTE = Regex("^([drmfslt][ia]?)([₄₃₂₁¹²³⁴',]*)(.*)")

        // Modulation ">ancienne note>nouvelle note" : capture chaque note et son octave séparément
        private val MODULATION_REGEX = Regex(">([drmfslt][ia]?)([₄₃₂₁¹²³⁴',]*)>([drmfslt][ia]?)([₄₃₂₁¹²³⁴',]*)")

        /**
         * Unlike REGEX_ONE_NOTE it takes only subscript and superscript marks, so apostrophes and
         * commas after a note stay in the text and are not counted by transpose.
         */
        private val NOTE_UNIT_REGEX = Regex("([drmfslt][ia]?)([₄₃₂₁¹²³⁴]*)")
        /**
         * Zero-width lookbehind and lookahead: each ':', '|', '•' or whitespace character becomes
         * its own token and is kept, so joining the tokens rebuilds the text exactly, e.g. "d r:m"
         * gives "d", " ", "r", ":", "m".
         */
        private val TOKEN_SPLIT_REGEX = Regex("(?<=[:|•\\s])|(?=[:|•\\s])")

        /**
         * Index 4 is the unmarked octave and index minus 4 is the octave offset, from -4 (₄) to +4
         * (⁴); simplifyNoteMidi and transposeToMidi rely on this order.
         */
        val octaveSigns: List<String> = listOf("₄", "₃", "₂", "₁", "", "¹", "²", "³", "⁴")
        /**
         * Position is the semitone above d, 0 to 11; the list size of 12 is also the octave wrap
         * used by transpose.
         */
        val noteToNumber: List<String> = listOf("d", "di", "r", "ri", "m", "f", "fi", "s", "si", "l", "ta", "t")
        /**
         * Position is the semitone above C and lines up with noteToNumber, so key and note indexes
         * can be added or subtracted directly.
         */
        val keyToNumber: List<String> = listOf("C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B")
        /**
         * Sharp names sit at the index of their enharmonic twin in keyToNumber; null slots never
         * match a lookup.
         */
        private val sharpKeys: List<String?> = listOf("B#", "C#", null, "D#", null, "E#", "F#", null, "G#", null, "A#", null)

        /**
         * Index of a key in keyToNumber. A sharp key counts as its flat twin ("F#" = "Gb"), and a
         * minor key as its relative major, whose d is the key's l ("Em" = "G"). Unknown gives -1.
         */
        fun keyIndex(key: String): Int {
            // A lone "m" has length 1 and is kept as is, so it finds no key.
            val root = if (key.length > 1 && key.endsWith("m")) key.dropLast(1) else key
            val index = keyToNumber.indexOf(root).takeIf { it != -1 } ?: sharpKeys.indexOf(root)
            // Adding 3 moves from the minor tonic to its relative major: "Am" is 9, (9 + 3) % 12 =
            // 0, so "C". Lookup is case-sensitive, so "am" gives -1.
            return if (index == -1 || root == key) index else (index + 3) % 12
        }

        /**
         * Indexed like keyToNumber: positive counts sharps, negative counts flats, e.g. index 2
         * (D) holds 2 and index 1 (Db) holds -5.
         */
        val keyToArmature: List<Int> = listOf(0, -5, 2, -3, 4, -1, -6, 1, -4, 3, -2, 5)

        /**
         * Transposes every note of a block of score text by interval semitones, leaving
         * separators, spacing and other text in place; initialModulationInterval is the offset
         * active at the start of each line.
         */
        fun transposeText(text: String, interval: Int, initialModulationInterval: Int = 0): String {
            // Without a transposition the text is shown as written: a key change keeps its bridge note
            // and the notes after it stay in the new key.
            if (text.isEmpty() || interval == 0) return text

            // Running semitone offset from the bridge notes met so far on the current line; it is
            // local to this call.
            var currentModulationInterval = initialModulationInterval
            val tokens = text.split(TOKEN_SPLIT_REGEX)

            return tokens.joinToString(separator = "") { token ->
                // Each line is one voice with its own bridge note, so the running offset restarts per line.
                if (token == "\n") currentModulationInterval = initialModulationInterval
                val trimmed = token.trim()
                // Separator and whitespace tokens, including the newline handled above, pass
                // through unchanged.
                if (trimmed.isEmpty() || trimmed.all { it == ':' || it == '|' || it == '•' || it.isWhitespace() }) {
                    return@joinToString token
                }

                // Upper-case solfa code is expanded first so ">F>d" matches; matchEntire requires
                // the token to be the bridge note alone.
                MODULATION_REGEX.matchEntire(fromSolfaCode(trimmed))?.let { modMatch ->
                    val oldNoteCore = modMatch.groupValues[1]
                    val oldOctave = modMatch.groupValues[2]
                    val newNoteCore = modMatch.groupValues[3]
                    val newOctave = modMatch.groupValues[4]

                    val oldIdx = noteToNumber.indexOf(oldNoteCore)
                    val newIdx = noteToNumber.indexOf(newNoteCore)
                    val oldOctaveVal = octaveToInt(oldOctave)
                    val newOctaveVal = octaveToInt(newOctave)

                    // Each note becomes an absolute semitone count with 12 per octave mark, so
                    // bridge notes in different octaves compare correctly.
                    val oldTotal = if (oldIdx != -1) oldIdx + oldOctaveVal * 12 else 0
                    val newTotal = if (newIdx != -1) newIdx + newOctaveVal * 12 else 0

                    if (oldIdx != -1 && newIdx != -1) {
                        // Old minus new is what a note written in the new key must gain to be read
                        // in the old one: ">s>d" gives 7 - 0 = 7, so a later "d" is shifted as if
                        // it were "s".
                        val mod = oldTotal - newTotal
                        currentModulationInterval += mod
                    }

                    // The bridge note itself is shifted by interval alone, without the modulation
                    // offset, and written back in lower-case form: interval 2 turns ">s>d" into
                    // ">l>r".
                    val transposedOld = transpose(oldNoteCore + oldOctave, "C", "C", interval)
                    val transposedNew = transpose(newNoteCore + newOctave, "C", "C", interval)
                    ">$transposedOld>$transposedNew"

                } ?: run {
                    val separators = token.takeWhile { it == ',' || it == '.' }
                    val remaining = token.drop(separators.length)
                    // Example: interval 2 after ">s>d" gives 9, so a following "d" becomes "l".
                    val totalAlter = interval + currentModulationInterval
                    // Shifting by the whole total (not reduced modulo 12) carries the octave marks,
                    // e.g. -5 moves "d" down to "s₁".
                    separators + remaining.replace(NOTE_UNIT_REGEX) { match ->
                        transpose(match.value, "C", "C", totalAlter)
                    }
                }
            }
        }

        /**
         * Orders two notes by pitch for sorting, first by octave and then by semitone within the
         * octave; returns 0 when either does not start with a syllable.
         */
        fun compareNotes(note1: String, note2: String): Int {
            val nn1 = REGEX_ONE_NOTE.find(note1)
            val nn2 = REGEX_ONE_NOTE.find(note2)
            if (nn1 == null || nn2 == null) return 0
            // Only a single mark listed in octaveSigns is found; an apostrophe, a comma or
            // combined marks give -1, which orders below every listed octave.
            val indexOctave1 = octaveSigns.indexOf(nn1.groupValues[2])
            val indexOctave2 = octaveSigns.indexOf(nn2.groupValues[2])
            return when {
                indexOctave1 < indexOctave2 -> -1
                indexOctave1 > indexOctave2 -> 1
                else -> {
                    // Example: "s₁" against "d" is settled by octave (3 < 4) and gives -1; "m"
                    // against "f" gives -1 because 4 < 5.
                    val noteNum1 = noteToNumber.indexOf(nn1.groupValues[1])
                    val noteNum2 = noteToNumber.indexOf(nn2.groupValues[1])
                    when {
                        noteNum1 > noteNum2 -> 1
                        noteNum1 < noteNum2 -> -1
                        else -> 0
                    }
                }
            }
        }

        /**
         * Returns the key signature as sharps (positive) or flats (negative), ignoring case, with
         * 0 for any name it does not know.
         */
        fun toArmature(note: String): Int {
            val cleanKey = note.trim()
            // The check ignores case, so "CM" also counts as minor; names ending in "dim" are
            // excluded.
            val isMinor = cleanKey.endsWith("m", ignoreCase = true) && !cleanKey.lowercase().endsWith("dim")
            val rootNote = if (isMinor) cleanKey.dropLast(1) else cleanKey

            if (isMinor) {
                // Each minor key maps to the major three semitones above; an unlisted name passes
                // through one character shorter, so the recursion below ends.
                val relativeMajor = when (rootNote.uppercase()) {
                    "A" -> "C"; "B" -> "D"; "C" -> "EB"; "D" -> "F"; "E" -> "G"; "F" -> "AB"
                    "G" -> "BB"; "A#" -> "C#"; "AB" -> "CB"; "C#" -> "E"; "BB" -> "DB"; "D#" -> "F#"
                    "F#" -> "A"; "EB" -> "GB"; "G#" -> "B"; else -> rootNote
                }
                // Example: "Em" maps to "G", which gives 1.
                return toArmature(relativeMajor)
            }

            // Spans -7 to 7, wider than keyToArmature, since "C#" and "CB" are named here.
            return when (rootNote.uppercase()) {
                "C" -> 0; "G" -> 1; "D" -> 2; "A" -> 3; "E" -> 4; "B" -> 5; "F#" -> 6; "C#" -> 7
                "F" -> -1; "BB" -> -2; "EB" -> -3; "AB" -> -4; "DB" -> -5; "GB" -> -6; "CB" -> -7
                else -> 0
            }
        }

        fun transposeMidi(note: String, fromKey: String): Pair<String, Int> {
            // TODO a faire l'alteration par une clef
            return Pair(note, 4)
        }

        /**
         * Splits a note into its text without octave marks and an absolute octave number where 4
         * is unmarked: "s₁'" gives ("s", 4) and "m²" gives ("m", 6).
         */
        fun simplifyNoteMidi(note: String): Pair<String, Int> {
            var octaveFin = 4
            // Maps each mark to its position, so a mark at index i moves the octave by i - 4; the
            // "" entry never matches a single character.
            val indexOctave = octaveSigns.mapIndexed { i, s -> s to i }.toMap()
            val outputBuilder = StringBuilder()
            for (char in note) {
                when (char) {
                    '\'' -> octaveFin++
                    ',' -> octaveFin--
                    else -> indexOctave[char.toString()]?.let { octaveFin += it - 4 } ?: outputBuilder.append(char)
                }
            }
            return Pair(outputBuilder.toString(), octaveFin)
        }

        /**
         * Rewrites a note with one canonical mark, e.g. "d''" becomes ("d", 6) and then "d²"; an
         * octave outside 0..8 makes octaveSigns throw IndexOutOfBoundsException.
         */
        fun simplifyNote(note: String): String {
            val (nota, octave) = simplifyNoteMidi(note)
            return "$nota${octaveSigns[octave]}"
        }

        /**
         * Transposes, then folds each two-letter chromatic syllable into one upper-case letter,
         * which fromSolfaCode reverses: "f" with alter 1 gives "fi", returned as "F". The
         * replacements also reach any trailing text.
         */
        fun transposeToSolfa(note: String, fromKey: String, toKey: String, alter: Int = 0): String {
            val nota = transpose(note, fromKey, toKey, alter)
            return nota
                .replace("di", "D")
                .replace("ri", "R")
                .replace("fi", "F")
                .replace("si", "S")
                .replace("ta", "T")
        }

        /**
         * Reverse of transposeToSolfa's upper-case chromatic letters, so a bridge note such as
         * ">F>d" reads as ">fi>d".
         */
        fun fromSolfaCode(text: String): String = text
            .replace("D", "di").replace("R", "ri").replace("F", "fi").replace("S", "si").replace("T", "ta")

        /**
         * Computes 12 × octave index + semitone + 12, so plain "d" in the same key gives 12 × 4 +
         * 0 + 12 = 60 and each octave mark moves it by 12. If the transposed note cannot be read,
         * both indexes are -1 and the result is -1.
         */
        fun transposeToMidi(note: String, fromKey: String, toKey: String, alter: Int = 0): Int {
            val nota = transpose(note, fromKey, toKey, alter)
            val noteNaked = REGEX_ONE_NOTE.find(nota)
            val noteNum = noteToNumber.indexOf(noteNaked?.groupValues?.get(1))
            val octave = octaveSigns.indexOf(noteNaked?.groupValues?.get(2))
            return 12 * octave + noteNum + 12
        }

        /**
         * Transposes, then returns the note stripped of octave marks together with its octave
         * number from simplifyNoteMidi.
         */
        fun transposeToFeufaroo(note: String, fromKey: String, toKey: String, alter: Int = 0): Pair<String, Int> {
            val nota = transpose(note, fromKey, toKey, alter)
            return simplifyNoteMidi(nota)
        }

        /**
         * Shifts a solfa note from fromKey to toKey plus alter semitones, keeping any trailing
         * text. Returns the note unchanged if it does not start with a solfa syllable or either
         * key is unknown to keyIndex. Example: "s" from "C" to "D" gives 7 + (0 - 2) = 5, so "f".
         */
        fun transpose(note: String, fromKey: String, toKey: String, alter: Int = 0, toSolfaCode: Boolean = false): String {
            val regexFound = REGEX_ONE_NOTE.find(note) ?: return note
            val noteNaked = regexFound.groupValues[1]
            val originalOctaveStr = regexFound.groupValues[2]
            val rest = regexFound.groupValues[3]

            val noteNum = noteToNumber.indexOf(noteNaked)
            val oldKey = keyIndex(fromKey)
            val newKey = keyIndex(toKey)

            // Also covers syllables that fit the regex but have no chromatic index, such as "la".
            if (noteNum == -1 || oldKey == -1 || newKey == -1) return note

            // Moving from "C" (0) to "D" (2) gives -2, since the same pitch sits two semitones
            // lower above the d of D.
            val keyShift = oldKey - newKey
            var newNoteNum = noteNum + keyShift + alter
            var octaveShift = 0

            // Sous do -> on descend d'une octave (octaveShift--, newNoteNum toujours positif)
            // Au-delà de si -> on monte d'une octave (octaveShift++, newNoteNum toujours sous 12)
            while (newNoteNum < 0) { newNoteNum += noteToNumber.size; octaveShift-- }
            // Loops instead of one modulo so a large alter wraps several octaves: alter 25 on "d"
            // leaves index 1 and octaveShift 2, giving "di²".
            while (newNoteNum >= noteToNumber.size) { newNoteNum -= noteToNumber.size; octaveShift++ }

            // Existing marks add to the shift: "t¹" with alter 1 reaches index 0 with shift 1, so
            // octave 2 and "d²".
            val originalOctaveVal = octaveToInt(originalOctaveStr)
            val finalOctaveVal = originalOctaveVal + octaveShift
            val finalOctaveStr = intToOctave(finalOctaveVal)

            return noteToNumber[newNoteNum] + finalOctaveStr + rest
        }

        /**
         * Sums every octave mark and ignores other characters; apostrophes and commas count ±1
         * like ¹ and ₁, so "¹'" gives 2 and "'," gives 0.
         */
        fun octaveToInt(octaveStr: String): Int {
            var valOctave = 0
            for (char in octaveStr) {
                when (char) {
                    '⁴' -> valOctave += 4
                    '³' -> valOctave += 3
                    '²' -> valOctave += 2
                    '¹' -> valOctave += 1
                    '\'' -> valOctave += 1
                    ',' -> valOctave -= 1
                    '₁' -> valOctave -= 1
                    '₂' -> valOctave -= 2
                    '₃' -> valOctave -= 3
                    '₄' -> valOctave -= 4
                }
            }
            return valOctave
        }

        /**
         * Values -4..4 map to one sign from octaveSigns (0 to ""); larger shifts fall back to
         * repeated apostrophes or commas, e.g. 5 gives five apostrophes.
         */
        fun intToOctave(octaveVal: Int): String {
            val index = octaveVal + 4
            if (index in octaveSigns.indices) return octaveSigns[index]
            return when {
                octaveVal > 0 -> "'".repeat(octaveVal)
                octaveVal < 0 -> ",".repeat(-octaveVal)
                else -> ""
            }
        }

        /**
         * Shifts a key name by interval semitones and spells a found key from keyToNumber: "F#"
         * with 1 gives "G", and "C" with -1 gives "B". Minor keys shift their own root, so "Am"
         * with 3 gives "Cm".
         */
        fun transposeKey(baseKey: String, interval: Int): String {
            if (baseKey.isBlank()) return "C"
            val isMinor = baseKey.endsWith("m", ignoreCase = true)
            val rootKey = if (isMinor) baseKey.dropLast(1) else baseKey
            // Matching ignores case in both lists; an unknown root returns baseKey unchanged.
            val baseIndex = keyToNumber.indexOfFirst { it.equals(rootKey, ignoreCase = true) }.takeIf { it != -1 }
                ?: sharpKeys.indexOfFirst { it.equals(rootKey, ignoreCase = true) }
            if (baseIndex == -1) return baseKey
            // mod keeps negative sums in 0..11, where % would give a negative index.
            val newIndex = (baseIndex + interval).mod(12)
            val newRootKey = keyToNumber[newIndex]
            return if (isMinor) newRootKey + "m" else newRootKey
        }

        /**
         * Key the song sounds in once the grid shows it with this interval: the grid writes each
         * note by its pitch relative to C (or Cm), so "G" with 7 stays "G", and 8 gives "Ab".
         * Interval 0 means no transposition: the song's own key.
         */
        fun soundingKey(songKey: String, interval: Int): String =
            if (interval == 0) songKey
            else transposeKey(if (songKey.endsWith("m", ignoreCase = true)) "Cm" else "C", interval)

        /**
         * Drop-down of keys: the arrow button toggles the menu, picking an item passes it to
         * onOptionSelected and closes the menu, and a dismiss also closes it.
         */
        @Composable
        fun chooseKey(
            modifier: Modifier = Modifier,
            label: String = "Choose a key",
            menuItemData: List<String> = keyToNumber,
            onOptionSelected: (String) -> Unit,
        ) {
            // remember keeps the open state across recompositions of this composable.
            var expanded by remember { mutableStateOf(false) }
            Box(
                modifier = modifier.padding(0.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                IconButton(onClick = { expanded = !expanded }) {
                    // label serves as the icon's content description, not as visible text.
                    Icon(Icons.Default.ArrowDropDown, label)
                }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    menuItemData.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                onOptionSelected(option)
                                expanded = false
                            }
                        )
                    }
                }
            }
        }
    }
}
