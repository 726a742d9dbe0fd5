package mg.dot.pelvoro.solfa

import mg.dot.pelvoro.FileRepository

/**
 * Bibliothèque d'analyse et de transposition pour la notation Solfa Centrée sur l'Harmonie.
 */
class Solfa(private val fileRepository: FileRepository) {

    /**
     * Résout les directives d'inclusion (ex: I0:fichier.tuo) en insérant les lignes référencées.
     * Supporte les filtres Regex après le deuxième symbole ":".
     */
    private suspend fun expandInclusions(filePath: String): String {
        // Include tags are replaced by the lines of the included file, and any text around them on
        // the same line is kept. Tags inside included content are not expanded again.
        val result = StringBuilder()
        
        // Dossier relatif pour la résolution
        val lastSlash = filePath.lastIndexOf('/')
        val directory = if (lastSlash != -1) filePath.substring(0, lastSlash + 1) else ""
        
        // Lecture sécurisée du fichier source
        val myLines = try {
            fileRepository.readFileLines(filePath)
        } catch(e: Exception) {
            // If the source file cannot be read, the whole result becomes this one comment line
            // instead of an exception.
            return "// Erreur lecture: $filePath"
        }
        
        // Compilation sécurisée de la regex
        val inclusionRegex = try {
            // A tag ends at the first space or line break, so a filter pattern cannot contain
            // spaces.
            Regex("""I\d+:[^ \n\r]+""")
        } catch(e: Exception) {
            return "// Erreur regex inclusion: ${e.message}"
        }
        
        for (line in myLines) {
            val matches = inclusionRegex.findAll(line).toList()
            if (matches.isNotEmpty()) {
                val lineBuilder = StringBuilder()
                var lastIndex = 0
                for (match in matches) {
                    lineBuilder.append(line.substring(lastIndex, match.range.first))
                    
                    try {
                        val fullTag = match.value // ex: I1:sub/file.tuo:^:
                        // With limit 3, any further colons stay in the filter pattern. For
                        // example, "I1:sub/file.tuo:^:" gives "I1", "sub/file.tuo" and "^:".
                        val parts = fullTag.split(":", limit = 3)
                        if (parts.size < 2) {
                            lastIndex = match.range.last + 1
                            continue
                        }
                        
                        val fileName = parts[1].trim()
                        // Names are resolved against the including file's directory, so empty
                        // names and names containing ".." are refused.
                        if (fileName.isEmpty() || fileName.contains("..")) { // Sécurité anti cross-directory
                             lineBuilder.append("// Chemin d'inclusion interdit: $fileName")
                             lastIndex = match.range.last + 1
                             continue
                        }
                        
                        val fullPath = directory + fileName
                        val rawIncludedContent = fileRepository.readFileLines(fullPath)
                        
                        // Application du filtre si présent (parts[2] contient la pattern regex)
                        if (parts.size > 2 && parts[2].isNotEmpty()) {
                            val regexIgnoreString = parts[2]
                            // An invalid pattern falls back to dropping lines that start with ":".
                            val ignoredLinesRegex = try { Regex(regexIgnoreString) } catch(_:Exception) { Regex("^:") }
                            
                            val filteredLines = rawIncludedContent.filter { incLine ->
                                // Ignore la ligne si elle correspond au filtre regex
                                ignoredLinesRegex.find(incLine) == null
                            }
                            lineBuilder.append(filteredLines.joinToString("\n"))
                        } else {
                            lineBuilder.append(rawIncludedContent.joinToString("\n"))
                        }
                    } catch(e: Exception) {
                         // If one include fails, only that tag is replaced by the error, and the
                         // rest of the line is still processed.
                         lineBuilder.append("// Erreur inclusion: ${e.message}")
                    }
                    
                    lastIndex = match.range.last + 1
                }
                lineBuilder.append(line.substring(lastIndex))
                result.append(lineBuilder.toString()).append("\n")
            } else {
                result.append(line).append("\n")
            }
        }
        
        // This removes the final newline and also any trailing whitespace of the last line.
        return result.toString().trimEnd()
    }

    // --- Logique TUO adaptée pour le modèle de données ---

    private fun updateSourceLines(lines: MutableList<String>, fragments: List<String>, targetIdx: Int, editState: TUOEditState): MutableList<String> {
        // The list is changed in place, and the same instance is returned.
        updateNotesInLines(lines, fragments, targetIdx, editState)
        return lines
    }

    /**
     * For each stanza, only the first line starting with "Y" or "E", the stanza number and ":" is
     * edited. A stanza with no such line is skipped.
     */
    private fun updateLyricsInLines(lines: MutableList<String>, fragments: List<String>, targetIdx: Int, editState: TUOEditState) {
       editState.lyricsByStanza.forEach { (stanzaNum, newSyllable) ->
           val lineIdx = lines.indexOfFirst { it.matches(Regex("^[YE]$stanzaNum:.*")) }
           
           if (lineIdx != -1) {
               val currentLine = lines[lineIdx] // Format attendu: Y0:text...
               val prefix = currentLine.substringBefore(":") + ":"
               val body = currentLine.substringAfter(":")
               
               // Découpage qui garde les séparateurs et les espaces pour pouvoir reconstruire la ligne
               val tokens = tokenizeLyricsPreserving(body)
               
               // Indices des tokens qui sont des syllabes textuelles (ni marqueur "${...}", ni séparateur "/", ni espaces seuls)
               val textTokenIndices = tokens.indices.filter { !tokens[it].startsWith("${'$'}{") && tokens[it] != "/" && tokens[it].isNotBlank() }
               
               tokens.forEachIndexed { i, _ ->
                   val isTarget = if (textTokenIndices.contains(i)) " (Syllabe)" else " (Structure)"
               }
               
               // On remplace la targetIdx-ème syllabe textuelle
               if (targetIdx < textTokenIndices.size) {
                   // targetIdx counts only syllables. For example, "la ${x}/lo " gives the indices
                   // [0, 3], and targetIdx 1 replaces "lo ". An index past the end leaves the line
                   // unchanged.
                   val idxToReplace = textTokenIndices[targetIdx]
                   // The replaced token includes its trailing spaces, so newSyllable must carry
                   // any spacing it needs.
                   tokens[idxToReplace] = newSyllable
               }
               
               // Reconstruit
               val reconstructed = tokens.joinToString("")
               lines[lineIdx] = prefix + reconstructed
           }
       }
    }
    
    // Tokenizer qui préserve les espaces
    private fun tokenizeLyricsPreserving(input: String): MutableList<String> {
        val result = mutableListOf<String>()
        // Regex: Marqueur | Séparateur | Mot+Espaces suivants | Espaces isolés
        
        val regex = Regex("""(\$\{.*?\})|(/)|([^\s/]+(?:\s+|))|(\s+)""")
        
        for (match in regex.findAll(input)) {
            result.add(match.value)
        }
        return result
    }
    
}
