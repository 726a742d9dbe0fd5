/*
 * Decides whether a drawer entry matches a search query and ranks it, comparing normalized forms
 * of the display title and the content title. Matching and scoring both try parsing titles into
 * prefix, number and optional version, alongside plain substring checks. Scoring returns the first
 * tier that applies, so the order of checks sets the ranking. A blank query matches every entry
 * and scores zero.
 */
package mg.dot.pelvoro.data

// data class pour le tiroir
data class DrawerItem(
    val id: Int,
    val title: String,         // stylised
    val contentTitle: String,  // concepts sémantique
    val firstNotes: String = "",
    val path: String,
    val totalStanzas: Int = 1,
) {
    // Propriétés calculées paresseusement, une seule fois
    private val cleanTitle by lazy { title.normalizeForSearch() }
    private val cleanContent by lazy { contentTitle.normalizeForSearch() }
    private val titleComponents by lazy { parseComponents(title) }
    private val titleDigitBlocks by lazy { DIGIT_BLOCKS_REGEX.findAll(title).map { it.value }.toList() }

    private data class TitleComponents(val prefix: String, val number: String, val version: String?)

    private fun parseComponents(str: String): TitleComponents? {
        val match = TITLE_COMPONENTS_REGEX.find(str.trim()) ?: return null
        val prefix = match.groupValues[1].lowercase()
        val number = match.groupValues[2]
        val version = match.groupValues[3].ifEmpty { null }
        return TitleComponents(prefix, number, version)
    }

    // Indique si l'élément correspond à la recherche
    fun matchesQuery(query: String): Boolean {
        if (query.isBlank()) return true
        val cleanQuery=query.normalizeForSearch()
        // Both concatenation orders are tried, so a query that runs from the end of one title into
        // the start of the other still matches.
        if ( (cleanTitle + cleanContent).contains(cleanQuery)
            || (cleanContent + cleanTitle).contains(cleanQuery) )return true
        val qc = parseComponents(query)
        val pTitle = title.normalizeForSearch()
        val pContent = contentTitle.normalizeForSearch()
        val cc = parseComponents(title)
        // startsWith lets a partial number match while typing. For example, query number "1"
        // matches title numbers "1", "12" or "105", but only when the lowercased prefixes are
        // equal.
        if (qc != null && cc != null && qc.prefix == cc.prefix
            && (qc.number == cc.number || cc.number.startsWith(qc.number))
        ) {
            return true
        }

        // As a last resort, the query's letters and digits are checked separately, so they may sit
        // apart or in different titles. A query with only letters or only digits fails here.
        val qL = query.filter { it.isLetter() }.lowercase()
        val qD = query.filter { it.isDigit() }
        return if (qL.isNotEmpty() && qD.isNotEmpty()) {
            (pContent.contains(qL) || pTitle.contains(qL)) &&
                    (title.contains(qD) || pTitle.contains(qD) || pContent.contains(qD))
        } else false
    }

    // Calcule un score de pertinence pour la requête
    fun getSearchScore(query: String): Int {
        if (query.isBlank()) return 0
        val cq = query.normalizeForSearch()
        val qComponents = parseComponents(query)
        val cc = title.normalizeForSearch();
        val cm = contentTitle.normalizeForSearch()

        val sComponents = parseComponents(title);
        val digits = Regex("\\d+").findAll(title).map { it.value }.toList()

        if (qComponents!=null && sComponents!=null){
            val prefixMatch=qComponents.prefix==sComponents.prefix
            val numberMatch=qComponents.number==sComponents.number
            val sameversion=qComponents.version==sComponents.version
            when {
                prefixMatch && numberMatch && sameversion -> return 3000//title exact
                prefixMatch && numberMatch -> return 2500// numéro correspond | NC sameversion
                // A different number still scores 1200 only when the whole normalized title equals
                // the normalized query.
                prefixMatch && !numberMatch && cc==cq -> return 1200// numéro différent | title ok
            }
        }

        if (title.equals(query, ignoreCase = true)) return 2000
        if (cc == cq) return 1000
        // la query est au début : 950 si ses chiffres forment un bloc du titre, sinon 800
        val qDigits = query.filter { it.isDigit() }; val qLetters = query.filter { it.isLetter() }.lowercase()
        if (cc.startsWith(cq)) {
            if(qDigits.isNotEmpty() && digits.contains(qDigits)) return 950
            return 800
        }

        // Because the startsWith check above runs first, a digit-only query found at the start of
        // the title stops at 950 or 800 and never reaches 1100.
        if (qLetters.isEmpty() && qDigits.isNotEmpty()) {
            if (digits.contains(qDigits)) return 1100
            if (cc.contains(qDigits)) return 400
            if (cm.contains(qDigits)) return 200
        }

        if (qLetters.isNotEmpty() && qDigits.isNotEmpty()) {
            val txtM = cm.contains(qLetters) || cc.contains(qLetters)
            if (txtM && (digits.contains(qDigits))) return 850
            if (txtM && cc.contains(qDigits)) return 500
        }

        // These substring fallbacks rank the title above the content title.
        if (cc.contains(cq)) return 600
        if (cm.contains(cq)) return 100

        return 0
    }
}
