/*
 * Rewrites lowercase solfa codes as upper-case syllable labels and measures how much that
 * rewriting lengthens a prefix of the text. Both functions walk the same table with the longest
 * codes first.
 */
package mg.dot.pelvoro.solfa

object SolfaLabels {

    private val LABELS: Map<String, String> = mapOf(
        "d"  to "DÔ",
        "di" to "DI",
        "r"  to "RÉ",
        "ri" to "RI",
        "m"  to "MI",
        "f"  to "FA",
        "fi" to "FI",
        "s"  to "SÔ",
        "si" to "SI",
        "l"  to "LA",
        "ta" to "TA",
        "t"  to "TI"
    )

    /**
     * Two-letter codes go first, so "di" becomes DI rather than DÔ followed by i. Labels are upper
     * case and codes lower case, so no label is rewritten by a later code. Any matching lowercase
     * letter is replaced, not only note tokens.
     */
    fun toLabels(text: String): String =
        LABELS.entries
            .sortedByDescending { it.key.length }
            .fold(text) { result, (code, label) -> result.replace(code, label) }

    /**
     * Only one-letter codes add anything, one per occurrence before endExclusive. For example,
     * "dir" with endExclusive 3 gives 1. A negative endExclusive is treated as 0.
     */
    fun extraChars(text: String, endExclusive: Int): Int {
        // An endExclusive past the end of the text takes the whole text.
        val prefix = text.take(endExclusive.coerceAtLeast(0))
        var rest = prefix
        var extra = 0
        for ((code, label) in LABELS.entries.sortedByDescending { it.key.length }) {
            val n = rest.windowed(code.length).count { it == code }
            extra += n * (label.length - code.length)
            // Replacing after counting keeps the d inside an already counted "di" from being
            // counted again as a single "d".
            rest = rest.replace(code, label)
        }
        return extra
    }
}
