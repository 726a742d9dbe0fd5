package mg.dot.pelvoro.ui

import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.normalizeForSearch

/**
 * Splits the playlist editor text into entries, one per ';' or line: "ews77; ffpm77:1,2,3,4" gives
 * ("ews77", "") and ("ffpm77", "1,2,3,4"), the form SharedScreenModel writes.
 */
fun parseRawTextToEntries(text: String): List<ParsedEntry> =
    text.split(';', '\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { raw -> ParsedEntry(raw.substringBefore(':').trim(), raw.substringAfter(':', "").trim(), raw) }

/**
 * Verse numbers of an entry: "1,3" gives [1, 3], "2-4" gives [2, 3, 4], a blank text gives an
 * empty list and a part that is not a number gives null.
 */
fun parseVerses(verseStr: String): List<Int>? {
    val verses = sortedSetOf<Int>()
    for (part in verseStr.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() }) {
        val bounds = part.split('-').map { it.trim().toIntOrNull() ?: return null }
        if (bounds.size == 2) verses.addAll(bounds[0]..bounds[1]) else verses.addAll(bounds)
    }
    return verses.toList()
}

/**
 * The drawer song a playlist query names: the one whose title equals it once case and separators
 * are ignored ("FFPM 1" finds "FFPM-1"), else the best search score, or null when nothing scores.
 */
fun findMatchingSong(query: String, items: List<DrawerItem>): DrawerItem? {
    val key = query.normalizeForSearch()
    if (key.isEmpty()) return null
    return items.firstOrNull { it.title.normalizeForSearch() == key }
        ?: items.map { it to it.getSearchScore(query) }
            .filter { it.second > 0 }
            .maxByOrNull { it.second }
            ?.first
}
