/*
 * Pads a lyric syllable with spaces so that it fills the width of its note, and expands include
 * lines in a score source file. The composable turns the note width into pixels and measures one
 * non-breaking space. It keeps these values and the text style with remember, and returns a lambda
 * that calls makeSpaceBetweenSyllablesInner with them. The inner function reads the character at
 * index i of the first substitution sequence for the line. That character picks left-weighted
 * padding, right-weighted padding or no padding. expandInclusions is independent: it swaps each
 * include line for the lines of the named file.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.FileRepository

/**
 * Fonction pour générer la fonction d'encapsulation d'une chaine dans un rectangle
 * spécifique afin de créer un espace dans l'affichage de la partition
 * @param textMeasurer : Le mesureur de texte pour le calcul
 * @param noteWidthDp : largeur cible de la note
 * @param fontSize la taille de police
 */
@Composable
fun makeSpaceBetweenSyllables(
    textMeasurer: TextMeasurer,
    noteWidthDp: Dp,
    fontSize: TextUnit = 16.sp
): (String, List<List<String>>, Int, Int) -> Pair<String, Alignment> {
    val density = LocalDensity.current
    // Recomputed only when the density or the target width changes, so recomposition does not
    // convert again.
    val noteWidthPx = remember(density, noteWidthDp) {
        with(density) { noteWidthDp.toPx() }
    }
    val textStyle = remember(fontSize) {
        TextStyle(fontSize = fontSize)
    }
    // Calcul (Look-up) une seule fois la largeur d'un espace avec ce style
    val spaceWidthPx = remember(textMeasurer, textStyle) {
        // Measured without wrapping on a single line; this integer pixel width is the unit that
        // every padding count below is based on.
        textMeasurer.measure("\u00A0", textStyle, softWrap = false, maxLines = 1).size.width
    }

    // Le remember principal ne se recalcule que si l'une de ses clés change !
    return remember(noteWidthPx, spaceWidthPx, textMeasurer, textStyle) {
        { text, currentSubs, lineIdx, charIdx ->
            makeSpaceBetweenSyllablesInner(noteWidthPx, spaceWidthPx, textMeasurer, textStyle, text, currentSubs, lineIdx, charIdx)
        }
    }
}

/**
 * Matches a line that starts with I, one digit and a colon; group 2 holds the rest, e.g.
 * "I1:refrain.txt:^#".
 */
val inclusionRegex: Regex = Regex("^I([0-9]):(.*)")

/**
 * Fonction pour copier le fichier et y placer tous les fichiers à inclure
 * @param content Le contenu du fichier source
 * @param currentFilePath Le chemin du fichier source
 * @param fileRepository Le dépôt servant à lire les fichiers inclus
 */
internal suspend fun expandInclusions(
    content: String,
    currentFilePath: String,
    fileRepository: FileRepository
): String {
    val lines = content.split("\n")
    val result = StringBuilder()
    // Calcul de la racine du chemin courant (ex: "documents/projet/")
    val lastSlash = currentFilePath.lastIndexOf('/')
    // Included names are resolved against the current file's folder, e.g. "a/b/song.txt" gives
    // "a/b/"; a path without a slash gives an empty prefix.
    val directory = if (lastSlash != -1) currentFilePath.substring(0, lastSlash + 1) else ""

    for (line in lines) {
        val match = inclusionRegex.find(line)
        if (match != null) {
            try {
                val body = match.groupValues[2]  // IMPORTANT : On prend le paramètre (indice 2)
                // "refrain.txt:^#" gives file "refrain.txt" and ignore pattern "^#"; a further
                // colon belongs to the pattern.
                val parts = body.split(":", limit = 2)
                val fileName = parts[0]
                val ignorePattern = if (parts.size > 1) parts[1] else ""

                // On construit le chemin complet du fichier à lire via le FileRepository
                val fullPath = directory + fileName

                val includedLines = fileRepository.readFileLines(fullPath)
                // An invalid pattern throws here and is handled by the catch below, like a read
                // failure.
                val regexIgnore = if (ignorePattern.isNotEmpty()) Regex(ignorePattern) else null

                for (incLine in includedLines) {
                    if (regexIgnore != null && regexIgnore.containsMatchIn(incLine)) continue
                    result.append(incLine).append("\n")
                }
            } catch (e: Exception) {
                // The whole inclusion is replaced by this one comment line, so the other lines are
                // still produced.
                result.append("// Erreur inclusion sur $line: ${e.message}\n")
            }
        } else {
            result.append(line).append("\n")
        }
    }
    // Removes the newline appended after the last line, as well as any other trailing whitespace.
    return result.toString().trimEnd()
}

/**
 * Fonction de la création de l'espace entre les syllabes
 * @param syllableWidthPx Largeur de la syllabe en pixel
 * @param spaceWidthPx Largeur de l'espace en pixel
 * @param textMeasurer : Le mesureur de texte pour le calcul
 * @param textStyle Style du texte
 * @param text Le texte sur lequel agir
 * @param subs La syllyabe a substituer
 * @param line Le numéro de nouvelle ligne
 * @param i L'index actuelle du texte
 * @return Le nouveau texte à ajouter et sa position
 */
private fun makeSpaceBetweenSyllablesInner(
    syllableWidthPx: Float,
    spaceWidthPx: Int,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    text: String,
    subs: List<List<String>>,
    line: Int,
    i: Int
): Pair<String, Alignment> {
    // With no substitution sequence for this line, the syllable is returned unchanged and anchored
    // top-start.
    if (subs[line].isNotEmpty()) {
        val subSeq = subs[line][0]
        if (subSeq.getOrNull(i) == '·') {
            val currentTextW = textMeasurer.measure(text, textStyle).size.width.toFloat()
            val availableCenterSpaceW = syllableWidthPx - currentTextW
            var spaceW = spaceWidthPx.toFloat()
            var currentSeqSpaceW = 0f
            var extraSpaceCount = 0
            // Counts spaces until they cover the free width. For example, a 60 px note, 20 px text
            // and 8 px spaces give 40 px free and 5 spaces. If the text is at least as wide as the
            // note, the count stays 0.
            while (currentSeqSpaceW < availableCenterSpaceW) {
                extraSpaceCount++
                currentSeqSpaceW += spaceW
            }
            // With 5 spaces this gives 2 before and 3 after. With 0 it gives (0-1)/2 = 0, because
            // Kotlin division truncates toward zero, so the text is unchanged.
            val startSpaceCount = (extraSpaceCount - 1) / 2
            val endSpaceCount = extraSpaceCount - startSpaceCount
            return (if (startSpaceCount > 0) {
                " ".repeat(startSpaceCount)
            } else {
                ""
            } ) + text + (if (endSpaceCount > 0) {
                " ".repeat(endSpaceCount)
            } else {
                ""
            } ) to Alignment.Center
        } else if (subSeq.getOrNull(i) == '<') {
            val currentTextW = textMeasurer.measure(text, textStyle).size.width.toFloat()
            val availableCenterSpaceW = syllableWidthPx - currentTextW
            var spaceW = spaceWidthPx.toFloat()
            var currentSeqSpaceW = 0f
            var extraSpaceCount = 0
            while (currentSeqSpaceW < availableCenterSpaceW) {
                extraSpaceCount++
                currentSeqSpaceW += spaceW
            }
            // The odd extra space goes before the text instead: with 5 spaces this gives 3 before
            // and 2 after.
            val startSpaceCount = (extraSpaceCount + 1) / 2
            val endSpaceCount = extraSpaceCount - startSpaceCount
            return (if (startSpaceCount > 0) {
                " ".repeat(startSpaceCount)
            } else {
                ""
            } ) + text + (if (endSpaceCount > 0) {
                " ".repeat(endSpaceCount)
            } else {
                ""
            } ) to Alignment.Center
        } else if (i + 1 < text.length) {
            // Applies only when a character follows index i in the text; the text comes back
            // unpadded but centred.
            val currentTextW = textMeasurer.measure(text, textStyle).size.width.toFloat()
            val nextTextW = textMeasurer.measure(text[i + 1].toString(), textStyle).size.width.toFloat()
            val availableCenterSpaceW = syllableWidthPx - currentTextW - nextTextW
            var spaceW = spaceWidthPx.toFloat()
            var currentSeqSpaceW = 0f
            var extraSpaceCount = 0
            while (currentSeqSpaceW < availableCenterSpaceW) {
                extraSpaceCount++
                currentSeqSpaceW += spaceW
            }
            return text to Alignment.Center
        }
    }
    // Also reached when the sequence character is neither marker and i is the last index of the
    // text.
    return text to Alignment.TopStart

}
