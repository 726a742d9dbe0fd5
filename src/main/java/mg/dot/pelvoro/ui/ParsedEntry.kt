/*
 * Immutable three-string record (query, verse, raw) with value-based equality and copy.
 */
package mg.dot.pelvoro.ui

data class ParsedEntry(
    val query: String,
    val verseStr: String,
    val raw: String
)
