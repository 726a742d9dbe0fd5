package mg.dot.pelvoro

import mg.dot.pelvoro.solfa.Solfa

// Lyric unpacking, smart-Y lyric conversion, and the input transforms for lyrics, musical and marker text.
private fun unpackLyrics(lyrics: String): String {
    // Comments are collected before any replacement so each one can be put back unchanged in Step
    // 7, in source order.
    val commentsIterator = Solfa.REGEX_COMMENT.findAll(lyrics).iterator()
    return lyrics
        .replace(Solfa.REGEX_LYRICS_REPETITION, ::expandRepetition)
        // Step 5.1: Add a hyphen before each syllable marker,
        // unless it follows punctuation (?:,.;) or a space
        // e.g., "-foro_fe" -> "-foro-_fe"
        .replace(Regex("(?<![\\?:,\\.; ])_"), "-_")
        // Step 5.2: Clean up trailing and repeating hyphens
        .replace(Regex("_-(?=_)"), "_")
        .replace(" -_", "_")
        .replace("--_", "-_")
        // Step 6: Tidy up
        .replace(Regex("_$"), "") // Remove trailing underscore
        // Step 7: Restore original comments
        .replace(Solfa.REGEX_COMMENT) { restoreUnpackedComment(commentsIterator, it) }
}

/**
 * Applies a series of transformations to the raw lyrics string to generate a
 * clean, syllabic representation.
 *
 * This method, NOT the unpackLyrics(), should be called to syllabify lyrics,
 * since it finishes by passing its result through unpackLyrics().
 *
 * @param lyrics The raw lyrics string; its comments are kept and restored.
 * @return a string with all syllables separated by "_".
 */
private fun smartYLyrics(lyrics: String): String {
    // Captured from the raw input, before the vowel markers alter the comment text.
    val commentsIterator = Solfa.REGEX_COMMENT.findAll(lyrics).iterator()
    return lyrics
        // Step 1.1: Insert a marker after each stage-1 match
        .replace(Solfa.REGEX_VOWELS_STAGE1, "$0_")
        // Step 1.2
        .replace(Solfa.REGEX_VOWELS_STAGE2, "$1_")
        .replace(Solfa.REGEX_VOWELS_STAGE3, "$1_") // Clean up
        .replace(" ", " _")
        .replace("_\\ _", " ") // Collapse markers around an escaped space
        .replace("_\\", "") // Remove any leftover `\` markers
        .replace("_0", "") // Remove marker for a null char that wasn't followed by a space
        // Step 2.1: Re-split syllables around Malagasy nasal n and m
        .replace(Solfa.REGEX_MALAGASY_MN, "$1$2_$3")
        // Step 2.2: Adjust the nasal splits left by Step 2.1
        .replace(Solfa.REGEX_MALAGASY_MN_STAGE2,"$1-_")
        .replace("_n'","n'_")
        // Step 4: Restore original comments
        .replace(Solfa.REGEX_COMMENT) { restoreSmartYComment(commentsIterator, it) }
        // Step 5: Unpack repetitions and hyphenate syllables
        .let { res -> unpackLyrics(res) }
}

/**
 * Transforms the user-provided lyrics string to match the syllable count of template,
 * i.e. its letters other than z.
 * If the user-provided lyrics count is less than or equal to that count,
 * the input is returned as is; otherwise, syllables are merged until count is decreased by excess
 */
fun transformLyricsInput(input: String, template: String): String {
    // Only letters other than z count toward the target; digits, punctuation and spaces never do.
    val targetCount = template.count { it.isLetter() && it.lowercaseChar() != 'z' }
    
    // 1. Initial syllabification and filter out empty entries caused by double underscores
    var processed = smartYLyrics(input)
    val currentSyllables = processed.split("_").filter { it.length > 0 }.toMutableList()
    val currentCount = currentSyllables.size
    
    // On no excess the untouched input is returned, not the syllabified form, so short lyrics keep
    // their original spacing and markers.
    if (currentCount <= targetCount) {
        return input
    }

    val excess = currentCount - targetCount

    // 2. Reduce by merging exactly `excess` times.
    for (i in 1..excess) {
        // A list of fewer than two syllables cannot be merged further, so the loop may stop before
        // `excess` merges.
        if (currentSyllables.size < 2) break

        // We always merge the final two elements.
        val lastIdx = currentSyllables.size - 2
        
        // Trim surrounding whitespace before merging
        val item1 = currentSyllables[lastIdx].trimEnd()
        val item2 = currentSyllables[lastIdx + 1].trimStart()

        // Smart Bridging: If vowel-to-single-consonant, join without space.
        val vowels = "aeiouyòàéìỳAEIOUY"
        // Hyphens are ignored when finding the last letter, so "ro-" still counts as ending in the
        // vowel o; an empty item1 gives a space, which is not a vowel.
        val lastChar = item1.replace("-", "").lastOrNull() ?: ' '
        // Only a lone non-vowel character is glued directly, e.g. "ro" + "v" gives "rov"; "ro" +
        // "va" gives "ro\ va".
        val isVowelToConsonant = lastChar in vowels && item2.length == 1 && item2.first() !in vowels

        if (item2.isNotEmpty()) {
            if (isVowelToConsonant) {
                // e.g., ro + v -> rov
                currentSyllables[lastIdx] = item1 + item2
            } else {
                // The escaped space is the same marker smartYLyrics collapses, so the merged pair
                // stays one syllable if the result is syllabified again.
                currentSyllables[lastIdx] = item1 + "\\ " + item2
            }
            currentSyllables.removeAt(lastIdx + 1)
        } else {
            // Explicitly merging with a space marker if item2 is empty
            currentSyllables[lastIdx] = item1 + "\\"
            currentSyllables.removeAt(lastIdx + 1)
        }
    }
    
    // Syllables are joined with no separator; word breaks survive only through the spaces and
    // escaped spaces kept in each item.
    val rawResult = currentSyllables.joinToString("")

    // 3. Move a hyphen that precedes a nasal m or n after it, e.g. `-m` -> `m-`
    val REGEX_MALAGASY_MN_OUTPUT = Regex("-([mn])")
    val result =  rawResult.replace(REGEX_MALAGASY_MN_OUTPUT,"$1-")
    if (result != rawResult) {
    }
    return result
}

/**
 * Order matters: longer sequences are built from earlier substitutions, e.g. "d''" becomes "d¹'"
 * then "d²".
 */
private fun transformMusicalInput(input: String): String {
    // 1. Lowercase
    // 2. Apostrofo ("'") dopo una lettera diventa superscript 1
    // 3. Virgola (",") dopo una lettera diventa subscript 1
    // 4. Gestisci combinazioni successive.
// Apostrophe (') -> Superscript
    val musicalFinal = input.lowercase()
        .replace(";", "• ,")
        .replace(".", "•")
        .replace("-", "―")
        .replace(Regex("(?<=[a-z])[']"), "¹")
        // Gestisci comma (,) -> Subscript
        .replace(Regex("(?<=[a-z])[,]"), "₁")
        // Logica di combinazione fissa, dai più specifici ai più generici
        // Combinazioni a 2 elementi
        .replace("¹¹", "²")
        .replace("¹'", "²")
        .replace("²¹", "³")
        .replace("²'", "³")
        // Combinazioni a 3 elementi (dipendono dalle precedenti)
        .replace("³'", "⁴")
        .replace("³¹", "⁴")
        .replace("₁,", "₂")
        .replace("₁₁", "₂")
        .replace("₂,", "₃")
        .replace("₂₁", "₃")
        .replace("₃,", "₄")
        .replace("₃₁", "₄")
        // Finalizzazione: eventuali apostrofi residui
        .replace("'", "¹")
    return musicalFinal
}
