package mg.dot.pelvoro.data

import pelvoro.composeapp.generated.resources.Res
import java.io.File
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository

/**
 * Captures leading letters, a number and an optional second number, so "BG-275-1" gives "BG",
 * "275" and "1".
 */
internal val TITLE_COMPONENTS_REGEX = Regex("^([a-zA-Z]+)[-_\\s]*(\\d+)(?:[-_\\s]*(\\d+))?")
internal val DIGIT_BLOCKS_REGEX = Regex("\\d+")
/**
 * Group 1 is the number after a leading E or Y, so "E3:" yields 3.
 */
private val stanzaRegex = Regex("^[EY](\\d+):")
/**
 * Matches whole names only: "BG-275-1" gives prefix BG, number 275 and alt 1, while "BG-275"
 * leaves alt empty.
 */
private val noteFileNameRegex = Regex("^([a-zA-Z0-9]+)-(\\d+)(?:-(\\d+))?$")
/**
 * Group 2 stops at the next colon, so "I2:BG-275:^(N1|N2)" gives order 2, target "BG-275" and
 * exclusions "N1|N2".
 */
private val inclusionRegex = Regex("^I(\\d+):([^:]+)(?::\\^\\(([^)]+)\\))?")
/**
 * Strips a # marker together with the note after it and any trailing commas, quotes or backticks,
 * so marked notes never reach the output.
 */
private val anchorRegex = Regex("#\\s*[drmfsltDRFSTz][ia]?[,'`]*")
/**
 * Tokenizes into either a note letter with an optional i or a, or one punctuation or space
 * character; other characters are skipped.
 */
private val userNoteRegex = Regex("([drmfsltDRFSTz][ia]?|[.,()\\s-])")
private val noteOnlyRegex = Regex("[drmfsltDRFSTz][ia]?")

/**
 * Lowercases and keeps only letters and digits, so "BG-275 a" becomes "bg275a".
 */
fun String.normalizeForSearch(): String {
    return this.lowercase().filter { it.isLetterOrDigit() }
}

suspend fun getCombinedList(fileRepository: FileRepository): List<DrawerItem> {
    val finalList = mutableListOf<DrawerItem>()

    // 1. Internal Assets
    try {
        val jsonBytes = Res.readBytes("files/feuList.json")
        val internalIndex = Json.decodeFromString<FeuIndex>(jsonBytes.decodeToString())
        val internalFileNames = internalIndex.internalFeu.map { it.fileName }
        // Built from bundled names only, so a suffixed local file does not enable notes for a
        // bundled base file.
        val internalBaseKeysWithAlt = getBaseKeysWithAlt(internalFileNames)
        
        // Map to resolve inclusions for internal files
        val internalPathMap = internalIndex.internalFeu.associate { it.fileName.removeSuffix(".txt") to it.path }
        
        val resolveInternalContent: suspend (String) -> String? = { targetFileName ->
             val key = targetFileName.removeSuffix(".txt")
             val targetPath = internalPathMap[key]
             if (targetPath != null) {
                 // An unreadable target yields null, which the note walk treats as having nothing
                 // to follow.
                 try { fileRepository.readFileContent(targetPath) } catch (e: Exception) { null }
             } else null
        }

        for (entry in internalIndex.internalFeu) {
            // An unreadable file becomes empty content, so the item is still listed, with a stanza
            // count of 1 and no notes.
            val content = try { fileRepository.readFileContent(entry.path) } catch (e: Exception) { "" }
            val firstNotes = extractFirstNotes(entry.fileName, content, internalBaseKeysWithAlt, resolveInternalContent)
            val totalStanzas = extractTotalStanzas(content)
            finalList.add(DrawerItem(
                id = entry.id, 
                title = entry.fileName.removeSuffix(".txt"), 
                contentTitle = entry.title, 
                firstNotes = firstNotes, 
                path = entry.path,
                totalStanzas = totalStanzas
            ))
        }
    } catch (e: Exception) { e.printStackTrace() }

    // 2. Local files in the app's public folder
    try {
        val publicFolder = fileRepository.getAppPublicFolder()
        val directory = java.io.File(publicFolder.absolutePath)
        if (directory.exists() && directory.isDirectory) {
            // A null listing is treated as no files.
            val localFiles = directory.listFiles { file -> file.extension == "txt" } ?: emptyArray()
            val localFileNames = localFiles.map { it.name }
            val localBaseKeysWithAlt = getBaseKeysWithAlt(localFileNames)
            
            localFiles.forEachIndexed { index, file ->
                val firstNotes = extractFirstNotes(file, localBaseKeysWithAlt)
                // Ids come from the position in listFiles order, which is not sorted, so an id can
                // shift when files are added or removed.
                finalList.add(DrawerItem(
                    id = 50000 + index, 
                    title = file.nameWithoutExtension, 
                    contentTitle = extractTitle(file), 
                    firstNotes = firstNotes, 
                    path = file.absolutePath,
                    totalStanzas = extractTotalStanzas(file)
                ))
            }
        }
    } catch (e: Exception) { e.printStackTrace() }

    return finalList
}

private fun extractTotalStanzas(content: String): Int {
    // Returns the highest stanza number, not a count: lines "E1:" and "E3:" give 3, and no
    // matching line gives 1.
    if (content.isBlank()) return 1
    return content.lines().mapNotNull { line ->
        stanzaRegex.find(line.trim())?.groupValues?.get(1)?.toIntOrNull()
    }.maxOrNull() ?: 1
}

private fun extractTotalStanzas(file: File): Int {
    return try {
        // useLines streams the lines and closes the file afterwards; read errors fall back to 1.
        file.useLines { lines ->
            lines.mapNotNull { line ->
                stanzaRegex.find(line.trim())?.groupValues?.get(1)?.toIntOrNull()
            }.maxOrNull() ?: 1
        }
    } catch (e: Exception) {
        1
    }
}

private fun extractTitle(content: String): String? {
    // Takes the text after the first "|t:" up to the next pipe, trimmed, or null when there is
    // none.
    return Regex("\\|t:([^|]+)").find(content)?.groupValues?.get(1)?.trim()
}

private fun extractTitle(file: File): String {
    return try {
        file.useLines { lines ->
            lines.firstOrNull { it.contains("|t:") }?.substringAfter("|t:")?.substringBefore("|")?.trim()
                ?: file.nameWithoutExtension
        }
    } catch (e: Exception) {
        file.nameWithoutExtension
    }
}

/**
 * Identifies base keys for which a suffixed variant exists.
 * E.g., if BG-275-1.txt exists, "BG-275" will be in the set.
 */
private fun getBaseKeysWithAlt(fileNames: Iterable<String>): Set<String> {
    // Names that do not fully match, for example ones with a letter inside the number, are
    // ignored.
    return fileNames.mapNotNull { fileName ->
        val name = fileName.removeSuffix(".txt")
        val match = noteFileNameRegex.matchEntire(name)
        if (match != null) {
            val prefix = match.groupValues[1]
            val num = match.groupValues[2]
            val alt = match.groupValues[3]
            if (alt.isNotEmpty()) {
                "$prefix-$num"
            } else null
        } else null
    }.toSet()
}

/**
 * Determines if a file should have its notes extracted:
 * suffixed variants, or files whose base key has a suffixed variant.
 */
private fun shouldExtractNotes(fileName: String, baseKeysWithAlt: Set<String>): Boolean {
    val name = fileName.removeSuffix(".txt")
    val match = noteFileNameRegex.matchEntire(name) ?: return false
    
    val prefix = match.groupValues[1]
    val num = match.groupValues[2]
    val alt = match.groupValues[3]
    
    val baseKey = "$prefix-$num"
    
    // With the set {"BG-275"}, both "BG-275.txt" and "BG-275-1.txt" qualify, while "BG-300.txt"
    // does not.
    return alt.isNotEmpty() || baseKeysWithAlt.contains(baseKey)
}

private fun extractFirstNotes(file: File, baseKeysWithAlt: Set<String>): String {
    if (!shouldExtractNotes(file.name, baseKeysWithAlt)) return ""
    return try {
        file.useLines { lines ->
            val n1 = lines.firstOrNull { it.trim().startsWith("N1:") }
            n1?.let { parseN1Notes(it) } ?: ""
        }
    } catch (e: Exception) {
        ""
    }
}

/**
 * Extracts notes from content.
 * Support for I lines with exclusions: I1:XXX:^(N1|N2|N3)
 */
private suspend fun extractFirstNotes(
    fileName: String, 
    content: String, 
    baseKeysWithAlt: Set<String>,
    resolveContent: (suspend (String) -> String?)? = null
): String {
    if (!shouldExtractNotes(fileName, baseKeysWithAlt)) return ""
    // Seeding with the file's own key means an inclusion that points back at the file is skipped.
    val visited = mutableSetOf(fileName.removeSuffix(".txt"))
    return extractNotesFromContent(content, resolveContent, visited)
}

private suspend fun extractNotesFromContent(
    content: String,
    resolveContent: (suspend (String) -> String?)?,
    visited: MutableSet<String>
): String {
    val lines = content.lines()
    
    // 1. Try direct N1
    val n1 = lines.firstOrNull { it.trim().startsWith("N1:") }
    // A direct N1 line always wins, even when it parses to an empty string.
    if (n1 != null) return parseN1Notes(n1)
    
    // 2. Try inclusions
    val inclusions = lines.mapNotNull { line ->
        val trimmed = line.trim()
        val match = inclusionRegex.find(trimmed)
        if (match != null) {
            // The group holds only digits, so null only comes from overflow, which sorts that
            // inclusion first as 0.
            val order = match.groupValues[1].toIntOrNull() ?: 0
            val fileName = match.groupValues[2].trim()
            val exclusionsRaw = match.groupValues[3]
            val exclusions = if (exclusionsRaw.isNotEmpty()) exclusionsRaw.split("|").map { it.trim() } else emptyList()
            InclusionInfo(order, fileName, exclusions)
        } else null
    }.sortedBy { it.order }

    for (inc in inclusions) {
        // Exclusion check
        val isExcluded = inc.exclusions.any { ex -> ex == "N1" || "N1".startsWith(ex) }
        if (isExcluded) continue

        val targetKey = inc.targetFileName.removeSuffix(".txt")
        // add returns false for keys already seen, so each target is followed at most once across
        // the whole walk, sibling branches included.
        if (visited.add(targetKey)) {
            if (resolveContent != null) {
                val targetContent = resolveContent(inc.targetFileName)
                if (targetContent != null) {
                    val result = extractNotesFromContent(targetContent, resolveContent, visited)
                    // The first inclusion in order that yields notes wins; otherwise the next one
                    // is tried.
                    if (result.isNotEmpty()) {
                        return result
                    }
                }
            }
        }
    }
    
    return ""
}

private fun parseN1Notes(n1Content: String): String {
    val rawText = n1Content.substringAfter("N1:")
    // For "N1: d r m, #s f" the "#s" is removed, the remaining tokens are d, r, m and f, and the
    // result is "drmf".
    val cleanedText = rawText.replace(anchorRegex, "")
    
    return userNoteRegex.findAll(cleanedText)
        .map { it.value }
        .filter { it.matches(noteOnlyRegex) }
        .joinToString("")
        .take(12)
}
