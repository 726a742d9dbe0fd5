/*
 * Turns score metadata into a starter Solfa text and aligns a source note line against a rhythm
 * template. The creation path runs from the measure string, through the pattern table, to a digit
 * template whose digits become "d" note placeholders. That text is written to a temp file and
 * passed to justBuild on the main dispatcher. The alignment path removes $-placeholders from each
 * template block and counts the remaining non-z letters. The running total of those counts gives
 * an index into the expanded note list.
 */
package mg.dot.pelvoro.solfa

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.PartitionMetadata

// This excerpt shows part 15 of the Solfa class. It covers note pointer alignment for a
// template block, measure-pattern template building, temporary Solfa file creation and the
// note and marker helper lambdas. It uses these members, declared in other parts:
//   fun justBuild(sourceFile: String, sourceContent: String)
//   private fun parseNoteLineToArray(noteLine: String): List<String>
//   private fun expandNotes(text: String): String
//   private class MeasurePattern
class Solfa(value: String, metaData: String) {

    // Notes of each voice
    private val N = mutableListOf<POneVoiceNote>()
    
    /**
     * Same walk as getNotePointer, but it prints a table of each block's notes. It also adds every
     * block's count, so it returns the letter total over all blocks rather than the target block's
     * start.
     */
    fun getNotePointerWithDebug(templatArray: List<String>, targetIdx: Int, sourceLine: String): Int {
        println("\n=== DÉBOGAGE ALIGNEMENT RYTHME / NOTES (CORRIGÉ) ===")

        // substringAfter returns the whole line when there is no ':', so an unlabeled line is read
        // as all body.
        val bodyOnly = sourceLine.substringAfter(":")
        val expandedBody = expandNotes(bodyOnly)
        // The stripped label is replaced by "N:" so the expanded body is parsed as a note line.
        val notesList = parseNoteLineToArray("N:$expandedBody")

        println("\n=== ALIGNEMENT STRICT : TEMPLATE -> SOURCE ===")
        println("Ligne Source : ${sourceLine.substringBefore(":")}")
        println("----------------------------------------------------------------------")
        println(String.format("%-5s | %-12s | %-15s | %-10s", "IDX", "BLOC TEMP.", "NOTES SRC", "POINTEUR"))
        println("----------------------------------------------------------------------")

        var currentPointer = 0
        var notesInTargetBlock = mutableListOf<String>()
        var countInTarget = 0

        templatArray.forEachIndexed { i, block ->
            val clean = block.replace(Regex("\\$\\{.*?\\}|\\$\\w+"), "")
            // Placeholders such as ${P=60} (from saveTUOEditPart) are removed first, and 'z'/'Z'
            // are not counted. Example: "${P}drz" cleans to "drz" and counts 2.
            val nbLettres = clean.count { it.isLetter() && it.lowercaseChar() != 'z' }

            // A block whose letters outrun the parsed notes is padded with "[VIDE]" instead of
            // failing.
            var blocNotes = List(nbLettres) { offset ->
                notesList.getOrNull(currentPointer + offset) ?: "[VIDE]"
            }

            if (i == targetIdx) {
                countInTarget = nbLettres
                notesInTargetBlock.addAll(blocNotes)
            }

            val displayNotes = blocNotes.joinToString(",")
            val marker = if (i == targetIdx) " [ CIBLE ]" else ""
            // ICI : On utilise %d pour l'index, car i est un Int, pas une String !
            println(String.format("[%3d] | %-12s | %-15s | Index: %d %s", i, block, displayNotes, currentPointer, marker))

            currentPointer += nbLettres
        }

        println("----------------------------------------------------------------------")
        println("RÉSULTAT : Le bloc $targetIdx contient $countInTarget lettre(s).")
        println("Notes pointées dans le fichier source : ${notesInTargetBlock.joinToString(" ET ")}")
        println("Pointeur de départ (offset) : $currentPointer")
        println("======================================================================\n")

        return currentPointer
    }

    /**
     * Returns the index of the first note of block targetIdx. Example: blocks ["dr","m","fs"] with
     * targetIdx 2 give 2+1 = 3. A negative targetIdx gives 0, and one past the end gives the
     * total.
     */
    fun getNotePointer(templatArray: List<String>, targetIdx: Int, sourceLine: String): Int {



        val bodyOnly = sourceLine.substringAfter(":")
        val expandedBody = expandNotes(bodyOnly)

        val notesList = parseNoteLineToArray("N:$expandedBody")

        var currentPointer = 0
        var notesInTargetBlock = mutableListOf<String>()
        var countInTarget = 0

        templatArray.forEachIndexed { i, block ->
            val clean = block.replace(Regex("\\$\\{.*?\\}|\\$\\w+"), "")
            val nbLettres = clean.count { it.isLetter() && it.lowercaseChar() != 'z' }

            var blocNotes = List(nbLettres) { offset ->
                notesList.getOrNull(currentPointer + offset) ?: "[VIDE]"
            }

            if (i == targetIdx) {
                countInTarget = nbLettres
                notesInTargetBlock.addAll(blocNotes)
            }

            val marker = if (i == targetIdx) " [ CIBLE ]" else ""

            // Only blocks before the target advance the pointer, so the result is the target's
            // start offset rather than its end.
            if (i < targetIdx)
                currentPointer += nbLettres
        }

        return currentPointer
    }

    /**
     * The whole trimmed measure is used as the key, and any key missing from measurePatterns falls back
     * to "4". Example: "4" gives "4444 / 4444 / 4444 / 4444".
     */
    private fun buildTemplatePattern(measure: String): String {

        val measur = measure.trim()

        // "6/8" maps to 2 segments of one 6-digit group, giving "444444 / 444444".
        val pattern = measurePatterns[measur.trim()] ?: measurePatterns.getValue("4")
        val group = "4".repeat(pattern.groupSize)
        val groupsPerSegment = List(pattern.groupsPerSegment) { group }
        val segment = groupsPerSegment.joinToString(" ")

        return List(pattern.segments) { segment }.joinToString(" / ")
    }

    suspend fun createNewSolfa(partitionMetadata: PartitionMetadata){
        // Any language other than "Anglais" or "Malagasy" falls back to 'L'. The letter starts the
        // last line, for example "E1:".
        val langInfo = if (partitionMetadata.language == "Anglais") 'E' else if (partitionMetadata.language == "Malagasy") 'Y' else 'L'
        // 1. On prépare l'URL uniquement si elle n'est pas vide ou par défaut
        val urlPart = if (partitionMetadata.url.isNotBlank() && partitionMetadata.url != "https://") {
            "|u:${partitionMetadata.url}"
        } else ""

        val templatePattern = buildTemplatePattern(partitionMetadata.measure)

        // 2. Construction du contenu de la Solfa
        val notesPattern = templatePattern.replace("[0-9]".toRegex(), "d");
        val solfaLines = listOf(
            "M0:|t:${partitionMetadata.title}|c:${partitionMetadata.key}|r:${partitionMetadata.rhythm}|a:${partitionMetadata.author}|h:${partitionMetadata.composer}|m:${partitionMetadata.measure}$urlPart",
            "U0:z0:$templatePattern",
            "N1: " + notesPattern,
            "N2: " + notesPattern,
            "N3: " + notesPattern,
            "N4: " + notesPattern,
            "$langInfo" + "1:",
        )
        val solfaContent = solfaLines.joinToString(separator = "\n")

        // 3. Nettoyage du nom de fichier
        val safeFileName = partitionMetadata.title
            .ifBlank {"solfa"}
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")

        // The name is built from the title only, so two scores with the same title write to the
        // same temp file and the later one replaces the earlier.
        val tempFile = File(System.getProperty("java.io.tmpdir"), "$safeFileName.txt")
        tempFile.deleteOnExit()

        try {
            // The file is written on the caller's dispatcher, and only justBuild is switched to
            // Main. Because justBuild runs inside the try, an exception it throws is printed here
            // and not passed on.
            tempFile.writeText(solfaContent)
            println("Fichier temporaire créé : ${tempFile.absolutePath}")

            withContext(Dispatchers.Main) {
                justBuild(tempFile.absolutePath, solfaContent);
            }


        } catch (e: Exception) {
            println("Erreur lors de la création du fichier temporaire : ${e.message}")
        }
    }


    private fun parseNoteSplitReplacement(matchResult: MatchResult): CharSequence {
        // Joining the one-character chunks with "" gives back group 1 as it was.
        val splitnote = matchResult.groupValues[1]
                .chunked(1) // Créé une liste de ["D", "0", "3"]
                .joinToString("")

        val mainNote = matchResult.groupValues[2]
        // Example: groups "D03" and "m" give "m<{D03}".
        return "$mainNote<{${splitnote}}"

    }

    /**
     * The key is the measure text exactly as entered. groupSize sets the digits per group, so
     * "5/8" yields a single 10-digit group "4444444444".
     */
    private val measurePatterns = mapOf(
        "2/4" to MeasurePattern(segments = 2, groupsPerSegment = 1, groupSize = 4),
        "4" to MeasurePattern(segments = 4, groupsPerSegment = 1, groupSize = 4),
        "3/4" to MeasurePattern(segments = 3, groupsPerSegment = 1, groupSize = 4),
        "3/8" to MeasurePattern(segments = 1, groupsPerSegment = 1, groupSize = 8),
        "5/8" to MeasurePattern(segments = 1, groupsPerSegment = 1, groupSize = 10),
        "6/8" to MeasurePattern(segments = 2, groupsPerSegment = 1, groupSize = 6),
        "9/8" to MeasurePattern(segments = 3, groupsPerSegment = 1, groupSize = 6),
        "5/4" to MeasurePattern(segments = 5, groupsPerSegment = 1, groupSize = 4)
    )

    private fun isSilentNote(note: String?): Boolean {
        // Null, blank, and any note starting with z or Z all count as silent.
        val value = note?.trim()?.lowercase().orEmpty()
        return value.isEmpty() || value.startsWith("z")
    }

    private fun noteAt(voice: Int, idx: Int): String? {
        // Returns null when the voice or the index is out of range, or when the stored note is
        // null.
        return this.N.getOrNull(voice)?.oneVoiceNote?.getOrNull(idx)?.note
    }

    private fun saveTUOEditPart(part: String): CharSequence {
        val part = part.trim();
        // That exact symbol becomes the short marker $Q, which the alignment regex's $\w+ branch
        // removes when counting letters.
        if(part == "\uD834\uDD10")
            return "\$Q"
        // Example: " ♩=60 " becomes "${P=60}".
        val partLibelle = part.replace("♩", "P");
        return "\${$partLibelle}";
    }
    
    private companion object {
        // Marqueurs à préserver dans la source lors de la fusion (ex: "(" et ")")
        val KEEP_MARKERS = listOf("(", ")")
    }

}
