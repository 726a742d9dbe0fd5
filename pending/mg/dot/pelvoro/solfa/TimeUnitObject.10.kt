/*
 * Normalizes typed solfa text into display glyphs, lays a voice's notes onto a rhythm template,
 * pulls the `#` anchor out of a note line, and draws annotation underlines under a Compose text
 * layout. transformMusicalInput and autoFixNote are pure string passes built on replacements and a
 * note regex; autoFixNote walks the template once and consumes notes in order. drawUnderlines
 * turns the character offsets in each UnderlineSpec into pixel positions through the
 * TextLayoutResult. That layout must come from the same multi-line text whose lines are the voices
 * in order.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.text.Regex

/**
 * Rewrites raw solfa input into display glyphs: ';' becomes '• ,', '.' becomes '•', '-' becomes
 * '―', and octave marks directly after a letter become superscript or subscript digits. Only the
 * first mark after a letter matches the lookbehind, so "D''" is lowercased to "d''", becomes "d¹'"
 * and then "d²". Likewise "s,," becomes "s₁," and then "s₂". The pair rules run in order so that a
 * third mark builds on an already merged ², and any apostrophe still left at the end becomes ¹.
 */
private fun transformMusicalInput(input: String): String {
    val lower = input.lowercase()

    // Replacing ';' first leaves its comma after a space, so the letter lookbehind never turns
    // that comma into ₁.
    return lower
        .replace(";", "• ,")
        .replace(".", "•")
        .replace("-", "―")
        .replace(Regex("(?<=[a-z])[\']"), "¹")
        .replace(Regex("(?<=[a-z])[,]"), "₁")
        .replace("¹¹", "²")     // ¹¹ → ²
        .replace("¹\'", "²")    // ¹' → ²
        .replace("²¹","³")     // ²¹ → ³
        .replace("²\'","³")    // ²' → ³
        .replace("₁,","₂")     // ₁, même que ₁₁ → ₂
        .replace("₁₁","₂")     // ₁₁ même que ₁, → ₂
        .replace("₂,","₃")     // ₂, → ₃
        .replace("₂₁","₃")     // ₂₁ → ₃
        .replace("\'", "¹")
}

    // Une note : une lettre + modificateur optionnel (i, a), ou le tiret ―, suivie de ses chiffres et marques d'octave
    private val noteRegex = Regex("([drmfsltDRFSTw][ia]?|―)[0-9'¹²³⁴₁₂₃₄,]*")
    /**
     * Rewrites [rawNote] following the pattern of [template]: each template letter receives the
     * next note of rawNote (or "z" when there is none left), '-' becomes "―", 'z' a space,
     * '.' "•", and parentheses are kept only when rawNote holds enough notes.
     */
    fun autoFixNote(rawNote: String, template: String): String {
        // An underscore is returned as it stands, with no template alignment.
        if (rawNote == "_") return rawNote


        // 1. Extraire chaque note (avec octave/modificateur) comme unité atomique
        val actualNotes = if (rawNote.isEmpty()) emptyList() else {
            // The mark class includes ',', so a note such as "d," keeps its trailing comma inside
            // the same unit. Characters the regex does not cover, such as spaces or ':', are
            // skipped.
            noteRegex.findAll(rawNote).map { it.value }.toList()
        }

        // 2. Logique de rendu de la parenthèse
        // Compte les notes attendues dans le template (lettres, hors 'Z' et 'z')
        val requiredNotesCount = template.count { it in 'A' until 'Z' || it in 'a' until 'z' }
        // On n'affiche les parenthèses QUE si on a au moins autant de notes (ou plus) que de sigles
        val shouldIncludeParentheses = actualNotes.size >= requiredNotesCount

        val result = StringBuilder()
        var noteIdx = 0

        // Example: rawNote "d r" with template "(a.b)" needs two notes and has two, giving
        // "(d•r)". With rawNote "d" the parentheses are dropped and the missing note becomes z,
        // giving "d•z". A 'Z' in the template matches no branch and adds nothing.
        for (i in template.indices) {
            val charAt = template[i]

            // RÈGLE : Chaque lettre du template représente UNE note
            if (charAt in 'A' until 'Z' || charAt in 'a' until 'z') {
                if (noteIdx < actualNotes.size) {
                    // On insère la note complète
                    val noteToAdd = actualNotes[noteIdx]
                    val prevNote = if (noteIdx > 0 && result.isNotEmpty()) result.last() else null
                    result.append(noteToAdd)
                    // noteIdx advances only when a note is placed, so notes beyond the template's
                    // letters never reach the output.
                    noteIdx++
                } else {
                    // Plus assez de notes pour remplir tous les sigles : on place un silence z
                    result.append("z")
                }

                // Traitement des symboles métriques/spéciaux
                // Le tiret '-' est représenté par ―
            } else when (charAt) {
                '-' -> {
                    // 1. Si l'input a explicitement écrit un tiret (ligne '-')
                    if (noteIdx < actualNotes.size && actualNotes[noteIdx] == "―") {
                        result.append("―")
                        noteIdx++ // On consomme la '-' car le template en a une, cela reste conforme
                    } else {
                        // 2. Cas des superpositions : On vérifie si le tiret est isolé entre ". ,"
                        val prevChar = if (i > 0) template[i-1] else null
                        // Only a dash that sits exactly in a ".-," pattern becomes a space. A dash
                        // written by the default branch does not consume a note.
                        val nextChar = if (i < template.lastIndex) template[i+1] else null
                        if (prevChar == '.' && nextChar == ',') {
                            // On remplace le tiret par un espace simple
                            result.append(" ")
                        } else {
                            // Comportement par défaut
                            result.append("―")
                        }
                    }
                }

                // Le 'z' dans le template devient un espace dans le résultat
                'z' -> {
                    result.append(" ")
                }
                // Le point '.' devient '•'
                '.' -> {
                    // A bullet already at the end is not doubled, so consecutive '.' in the
                    // template produce one •.
                    if (!result.toString().endsWith("•")) {
                        result.append("•")
                    }
                }
                // La virgule ',' n'est ajoutée que si le résultat ne finit pas déjà par une virgule
                ',' -> {
                    val currentText = result.toString()
                    // Because notes can carry their own trailing comma, a note "d," followed by a
                    // template ',' yields "d," rather than "d,,".
                    if (!currentText.endsWith(",")) {
                        result.append(",")
                    }
                }

                // Gestion des parenthèses selon la densité de notes
                '(' -> {
                    if (shouldIncludeParentheses) result.append("(")
                }
                ')' -> {
                    if (shouldIncludeParentheses) result.append(")")
                }

            }
        }

        // Nettoyage esthétique final des espaces résiduels autour des formes spéciales
        var finalResult = result.toString()
        // Trims spaces that 'z' or a blank dash left next to parentheses, and puts a space between
        // • and a following comma, matching the '• ,' form that transformMusicalInput produces.
        return finalResult.replace("( ", "(")
            .replace(" )", ")")
            .replace("•,", "• ,")

    }



/**
 * Extracts the single musical anchor from [noteLine], a single line of a solfa block.
 *
 * The anchor is a note prefixed with `#`: one of `d r m f s l t`, `D R F S T` or `z`,
 * followed by any number of `'` or `,` marks (e.g. `#d`, `#s'`, `#d,`).
 *
 * **Precedence:** when a line contains multiple `#` tokens, the leftmost occurrence wins.
 *
 * @param noteLine A single line of a solfa block.
 * @return The anchor token as a String (e.g. `"#d"`, `"#s'"`), or `null` if no `#note` token is present.
 */
fun extractAnchorFromNoteLine(noteLine: String): String? {
    // find scans from the left, so a '#' followed by a letter outside the class is passed over: in
    // "#x #d", "#d" is returned.
    val regex = Regex("#[drmfsltDRFSTz][',]*")
    return regex.find(noteLine)?.value
}


/**
 * Draws, for each annotated voice, the underlines described by its [UnderlineSpec]s, placed
 * on the matching line of [textLayoutResult].
 */
private fun DrawScope.drawUnderlines(
    annotationsCache: List<AnnotatedTUO>,
    tuo: TimeUnitObject,
    currentDensity: Density,
    rawLines: List<String>,
    multiLineText: String,
    colorUnderline: Color,
    textLayoutResult: TextLayoutResult?,
    isLitany: Boolean
) {
    annotationsCache.map { ta ->
        ta.underlineSpec.map { us ->
            var xStart = 0f
            // A ':' or '!' separator adds one character to the end offset. Each of them also has
            // its own left margin, which is applied only when the spec starts a new parenthesis.
            val separatorLength = if (listOf(":", "!").contains(tuo.sep0)) 1 else 0
            val leftMarginUnderlineDp = when (tuo.sep0) {
                "!" -> 8.dp
                ":" -> 3.dp
                else -> 0.dp
            }
            val leftMarginUnderline = with(currentDensity) { leftMarginUnderlineDp.toPx() }
            val rawLine = rawLines.getOrNull(ta.voiceNumber - 1) ?: ""

            // En mode litanie, les index du texte brut sont décalés des caractères ajoutés à l'affichage
            fun shifted(idx: Int): Int = if (isLitany) idx + SolfaLabels.extraChars(rawLine, idx) else idx

            val lineCount = textLayoutResult?.lineCount ?: 0
            val targetLineIndex = ta.voiceNumber - 1
            // Voices without a matching layout line draw nothing, and when the layout is null that
            // holds for every voice.
            if (targetLineIndex >= 0 && targetLineIndex < lineCount) {
                // A negative x leaves the start at 0, the left edge of the canvas. In the same
                // way, a negative y extends the line to the full canvas width.
                if (us.x > -1) {
                    val lineGlobalStartOffset = textLayoutResult?.getLineStart(ta.voiceNumber - 1) ?: 0
                    val globalStartIndex = lineGlobalStartOffset + shifted(us.x)
                    xStart = textLayoutResult?.getCursorRect(globalStartIndex)?.left ?: 0f
                    if (us.isNewParen) {
                        xStart += leftMarginUnderline
                    }
                }
                var xEnd = size.width
                if (us.y > -1) {
                    val lineGlobalStartOffset = textLayoutResult?.getLineStart(ta.voiceNumber - 1) ?: 0
                    // The end offset is one past y plus the separator, clamped to the text length.
                    // For example, a line starting at offset 10 with y = 4 and a ':' separator is
                    // measured at offset 16.
                    val globalEndIndex = minOf(
                        lineGlobalStartOffset + shifted(us.y + separatorLength + 1),
                        multiLineText.length
                    )
                    xEnd = textLayoutResult?.getCursorRect(globalEndIndex)?.right ?: size.width
                }
                val totalHeight = textLayoutResult?.size?.height ?: 0
                val nbNotes = multiLineText.count { it == '\n' } + 1
                // The y position is the bottom of the voice's band, assuming equal line heights:
                // with a height of 120 and three lines, voice 2 is drawn at y = 80.
                val yPos = ta.voiceNumber.toFloat() * totalHeight / nbNotes
                drawLine(colorUnderline, Offset(xStart, yPos), Offset(xEnd, yPos))
            }
        }
    }
}
