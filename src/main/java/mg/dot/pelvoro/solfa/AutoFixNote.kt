/*
 * Lays a voice's notes onto a rhythm template and pulls the `#` anchor out of a note line, for the
 * cell edit dialog (TuoEditDialogWrapper). autoFixNote is a pure string pass built on a note regex;
 * it walks the template once and consumes notes in order. (The older transformMusicalInput copy is
 * in unbuilt/; drawUnderlines moved to TimeUnitObjectKt.kt, its caller.)
 */
package mg.dot.pelvoro.solfa

import kotlin.text.Regex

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
        // Trims spaces that 'z' or a blank dash left next to parentheses, and puts a space between
        // • and a following comma, matching the '• ,' form that transformMusicalInput produces.
        return result.toString().replace("( ", "(")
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
