/*
 * Rebuilds a score from a source file and writes user edits of its TUO template back into a
 * rebuilt copy. justBuild reads measure and staff data through ExcaliburPrinter, pushes voices and
 * partition size into the shared screen model, then runs calculateIt. saveTUOEdit reads the last
 * built file with its @etx| inclusions expanded inline, rewrites the T0 or U0 template line from
 * the edit state, writes the result to the temp directory and calls justBuild on that copy. The
 * file path lives in the companion object, so it is shared by every Solfa instance and set only by
 * justBuild.
 */
package mg.dot.pelvoro.solfa

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.SharedScreenModel

class Solfa(private val sharedScreenModel: SharedScreenModel, private val context: Context) {
    companion object {

        /**
         * Stays empty until justBuild runs, and after a save it holds the temp copy's path, so
         * later saves read that copy.
         */
        private var currentFile: String = ""
    }

    fun justBuild(sourceFile: String, sourceContent: String) {
        currentFile = sourceFile
        val excaliburText = ExcaliburPrinter()
        // Indexes 1 and 5 are read below, so this list needs at least six values or the next lines
        // throw.
        val measureValues = parseMeasueAsIntegers(excaliburText.getTsMeasure(sourceFile, sourceContent))

        val portee = excaliburText.getTsPortee(sourceFile, sourceContent)

        measurePerLine = measureValues[1]; waterMark = measureValues[5]
        voices = portee.voices; sharedScreenModel.setVoices(voices)
        partitionSize.value = portee.partition.toDouble()
        sharedScreenModel.setPartition(partitionSize.value)  //sync 2 sharedModel to this partition size init

        // Cleared before adding so the list holds only the newest measure values.
        compassIntegers.clear(); compassIntegers.addAll(measureValues)  //just to update measure of mesure.

        // Runs last, after voices, partition size and measure values are in place.
        calculateIt(sourceFile, sourceContent)
    }

    private suspend fun expandInclusions(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) return ""

        val lines = file.readLines()
        val result = StringBuilder()

        for (line in lines) {
            if (line.trim().startsWith("@etx|")) {
                val includedFileName = line.substringAfter("@etx|").trim()
                val includedPath = if (File(includedFileName).isAbsolute) {
                    includedFileName
                } else {
                    val parent = file.parent ?: ""
                    "$parent/$includedFileName"
                }
                result.append(expandInclusions(includedPath))
                result.appendLine()
            } else {
                result.appendLine(line)
            }
        }
        return result.toString()
    }

    // Saves an edited TUO score: reads the file, updates its template and marker lines,
    // then writes the result to a temporary file and rebuilds it.
    suspend fun saveTUOEdit(editState: TUOEditState) {
        //--save it!
        println(editState)

        val filePath = currentFile
        // Nothing is saved before a first build.
        if (currentFile.isBlank()) return
        val fileContent = expandInclusions(filePath)
        // appendLine ends the text with a newline, so the list ends with one empty element.
        val lines = fileContent.split("\n").toMutableList()
        val targetIdx = editState.tuoIndex

        // 1. Chercher les lignes T0 / U0 (ou N1-N4) content
        val t0Idx = lines.indexOfFirst { it.startsWith("T0:") }
        val u0Idx = lines.indexOfFirst { it.startsWith("U0:") }
        val idxS = lines.indexOfFirst { it.startsWith("N1") }
        val idxA = lines.indexOfFirst { it.startsWith("N2") }
        val idxT = lines.indexOfFirst { it.startsWith("N3") }
        val idxB = lines.indexOfFirst { it.startsWith("N4") }

        var noteS = if (idxS != -1) lines[idxS] else ""
        var noteA = if (idxA != -1) lines[idxA] else ""
        var noteT = if (idxT != -1) lines[idxT] else ""
        var noteB = if (idxB != -1) lines[idxB] else ""

        //lyrics refresh for T0
        val currentStanza = sharedScreenModel.stanza.value.toInt() // Convertir en entier
        // For stanza 2 this finds the first line starting "E2:" or "Y2:".
        val lyrIdx = lines.indexOfFirst {
            Regex("^[EY]$currentStanza:").containsMatchIn(it)
        }
        val lyrics = if (lyrIdx != -1) lines[lyrIdx] else ""
        val content = smartYLyrics(lyrics)
            .substringAfter(":")
        // Splits on underscore, space or slash and drops blanks, so "la_la mi/re" gives la, la,
        // mi, re.
        val indexedLyrics = content
            .split('_', ' ', '/')
            .filter { it.isNotBlank() }
            .toMutableList()

        val measureString = sharedScreenModel.measure.value
        var templateString = ""
        templateString = if (t0Idx != -1) lines[t0Idx] else if (u0Idx != -1) lines[u0Idx] else ""
        var templateIndices = if (t0Idx != -1) t0Idx else if (u0Idx != -1) u0Idx else 0


        //convert U0 to a sort of T0
        var newLigneT = ""
        if (t0Idx == -1) {
            if (u0Idx == -1) {
                println("Aucune ligne T0 ou U0 trouvée dans le fichier")
                return
            }
            val fullLine = lines[u0Idx]
            val afterU0 = fullLine.substringAfter("U0:")

            // Détecter le blankPrefix
            val blankPrefixRegex = Regex("^(.*?z)([0-9A-Z_+\\-]+)(:)")
            // Takes the shortest prefix up to a "z", then duration characters, then a colon; for
            // "xz4:..." the groups are "xz", "4" and ":".
            val match = blankPrefixRegex.find(afterU0)

            val blankPrefix = if (match != null) {
                val silence = editState.silentDuration
                // A silence of "-1" keeps the prefix as found; otherwise with silence "2" the
                // example above becomes "xz2:".
                if (silence == "-1") match.value else {
                    val matchInfos = "voici " + match.groups.joinToString(",") { it?.value ?: "" }
                    println(matchInfos)
                    val flag = match.groups[1]?.value ?: ""
                    val sep = match.groups[3]?.value ?: ":"
                    flag + silence + sep
                }
            } else afterU0.substringBefore(":") + ":"


            val body = if (match != null) afterU0.substring(match.value.length) else afterU0.substringAfter(":")

            // Falls back to 4 when the numerator is not a number, unlike the parse further down,
            // which throws.
            val measure = measureString.split("/")[0].toIntOrNull() ?: 4
            val parser = ParseULine(body, measure)
            val symboles = parser.parsed()

            newLigneT = "U0:" + blankPrefix + symboles
            // The rewritten U0 line is stored back so the template read below sees it.
            lines[u0Idx] = newLigneT
        }

        // If T0 exists it is read here; otherwise this reads the U0 line already rewritten above.
        val templateSource = if (t0Idx != -1) lines[t0Idx] else lines[u0Idx]
        val templatArray = templateToArray(templateSource)

        val markerClean = editState.marker
        // Matches markers such as "Do dia G" or "dô dia Eb" in any case; the letter keeps its
        // typed case, so "do dia eb" becomes "${c:eb}".
        val modulaRegex = Regex("^\\s*D(ô|o)?\\s*dia\\s*(C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B)\\s*$", RegexOption.IGNORE_CASE)

        val match = modulaRegex.find(markerClean)
        val newMarker = if (match != null) {
            val lettre = match.groupValues[2]
            "\${c:$lettre}"
        } else {
            // Any other marker is split on whitespace, each part goes through formatPart, and
            // parts are rejoined with single spaces.
            markerClean.split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .joinToString(" ") { formatPart(it) }
        }

        val updatedSource = updateSourceLines(lines, templatArray, targetIdx, editState)
        val markerUpdated = updateMarkerSource(
            if (t0Idx != -1) lines[t0Idx] else lines[u0Idx],
            targetIdx,
            newMarker,
            editState
        )
        // The numerator of the measure is read, so "12/8" gives 12. A non-numeric value there
        // throws.
        val templateUpd = reconstructIt(markerUpdated, measureString.substringBefore("/").toInt())
        println("Re-formater:: $templateUpd")

        // Remplace la ligne T0 ou U0 dans updatedSource
        if(templateString!="") updatedSource[templateIndices] = templateUpd

        val finalString = updatedSource.joinToString("\n")

        val tempDir = System.getProperty("java.io.tmpdir") ?: ""
        // The copy keeps only the last path segment, so saving a file that already sits in the
        // temp directory overwrites it in place.
        val fileName = filePath.substringAfterLast('/')
        val currentTempFile = File(tempDir, fileName)
        currentTempFile.deleteOnExit()

        val normalizedTempDir = File(tempDir).absolutePath
        val originalFilePath = if (filePath.startsWith(normalizedTempDir)) filePath else ""
        currentTempFile.writeBytes(finalString.toByteArray(Charsets.UTF_8))

        withContext(Dispatchers.Main) {
            // justBuild runs on the Main dispatcher and resets currentFile to this temp copy.
            justBuild(currentTempFile.absolutePath, finalString)
        }

    }


}
