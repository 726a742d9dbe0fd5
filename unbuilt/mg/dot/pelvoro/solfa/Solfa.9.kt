package mg.dot.pelvoro.solfa

import mg.dot.pelvoro.getGlobalTemplate
import unnamed.SharedScreenModel

class Solfa(
    private val sharedScreenModel: SharedScreenModel // Injected model
) {
    companion object {
        // Markers carried over into a target block whose notes were rewritten
        private val KEEP_MARKERS = emptyList<String>()
    }

    private fun updateMarkerSource(
        templateLine: String, // Pass the single line, e.g. "z1:A|B"
        targetPointer: Int,
        initMarkerValue: String,
        editState: TUOEditState
    ): String {
        // --- 0. 9999 marks a grid add/remove action ---
        if (editState.tuoIndex == 9999) {
            return AddOrRemoveGridActionOnTemplate(templateLine, editState)
        }

        // --- Apply hairpin pending logic ---
        // A start hairpin enables pending, an end hairpin turns it off.
        if (initMarkerValue.contains("\${>}") || initMarkerValue.contains("\${<}")) {
            sharedScreenModel.setPendingHairPin(true, targetPointer)
        } else if (initMarkerValue.contains("\${=}")) {
            sharedScreenModel.setPendingHairPin(false)
        }
        // ----------------------------------------------------


        // --- 1. Context Setup ---
        // targetPointer is the 0-based index of the block to modify.

        val notesByVoice = editState.notesByVoice
        val originalNotes = editState.originalNotes
        val separat = editState.sep
        val originalSeparat = editState.originalSep

        // Check specific voice notes first
        var anyNoteModified = false
        // Only voices 0 to 3 are compared, and a missing voice counts as "", so null and "" are
        // treated as equal.
        for (voiceNum in 0..3) {
            val newNot = notesByVoice[voiceNum] ?: ""
            val oldNot = originalNotes[voiceNum] ?: ""
            if (newNot != oldNot) {
                anyNoteModified = true
                break
            }
        }

        // Handle explicit deletion signal (${_})
        val isExplicitDeletion = (initMarkerValue == "\${_}")

        // Update anyNoteModified if separator changed OR deletion requested
        if (originalSeparat != separat || isExplicitDeletion) anyNoteModified = true

        // Override initMarkerValue if deletion requested to ensure pure cleanup
        val newMarkerValue = if (isExplicitDeletion) "" else initMarkerValue

        // OPTIMIZATION: If no actual value change and no new marker, return original template
        if (!anyNoteModified && newMarkerValue.isEmpty() && originalSeparat == separat) {
            return templateLine
        }

        // --- 2. Parsing Template Line ---
        // Strategy: Split the line into a list of "time-units" (blocks) and structure,
        // preserving separators like ':', '|', '/', '!'.

        // Let's identify T0 vs Voice
        val isT0 = templateLine.startsWith("T0")
        val prefix: String
        val suffix: String
        val body: String

        if (isT0) {
            // "T0:{ ... }"
            prefix = "T0:{"
            suffix = "}"
            // Extract body: remove "T0:{" and trailing "}"
            val rawBody = templateLine.substringAfter("{").substringBeforeLast("}")
            body = rawBody
        } else {
            // "z1:" ... "x0:" ... etc.
            // We assume standard format "HEADER:BODY".
            val headerMatch = Regex("^(.*?z\\d|.*?z.):").find(templateLine)
            if (headerMatch != null) {
                prefix = headerMatch.value
                suffix = ""
                body = templateLine.substring(prefix.length)
            } else {
                // Fallback: header is everything up to the first ':'
                prefix = templateLine.substringBefore(":") + ":"
                suffix = ""
                body = templateLine.substringAfter(":")
            }
        }

        // Parse 'body' into blocks
        // A block comes between separators: ':', '|', '!', '/'
        // Separators inside ${} markers are not block boundaries.

        val resultBody = StringBuilder()
        // Counts every block, and an empty voice block counts as "-". Empty T0 blocks never reach
        // the increment, so in T0 the pointer counts only non-empty blocks.
        var currentLogicalIdx = 0
        val n = body.length
        var i = 0
        var currentBlock = StringBuilder()

        val separators = listOf(':', '|', '!', '/')

        var dropNextCloseParenthesis = false

        // The extra pass at i == n acts as a final delimiter and flushes the last block.
        while (i <= n) {
            // Check for start of $ marker to skip content
            if (i < n && body[i] == '$' && i + 1 < n && body[i + 1] == '{') {
                // A "${" with no closing '}' is not skipped, and its characters are read one at a
                // time.
                val endPos = body.indexOf('}', i)
                if (endPos != -1) {
                    currentBlock.append(body.substring(i, endPos + 1))
                    i = endPos + 1
                    continue
                }
            }

            val isDelim = (i == n) || (body[i] in separators)

            if (isDelim) {
                // End of block.

                // --- T0 SPECIAL HANDLING ---
                if (isT0) {
                    if (currentBlock.toString().trim().isEmpty()) {
                        // Empty T0 block, push delimiter and advance
                        if (i < n) resultBody.append(body[i])
                        currentBlock.setLength(0)
                        i++
                        continue
                    }
                }

                // An empty block at the end of a voice line is dropped, so a trailing separator
                // gets no "-" after it.
                if (i == n && currentBlock.toString().trim().isEmpty()) {
                    break // Reached end and block empty, done.
                }

                // --- Block Content Analysis ---
                var rawBlockStr = currentBlock.toString()

                // Empty block: "" in T0, "-" in voices
                val finalBlockContent: String
                var validityCheck = "Keep"
                if (rawBlockStr.trim().isEmpty()) {
                    rawBlockStr = if (isT0) {""} else {"-"}
                    validityCheck = if (isT0) {"EMPTY->\"\""} else {"EMPTY->z"}
                }

                if (currentLogicalIdx == targetPointer) {
                    validityCheck = if (newMarkerValue.isEmpty()) "DELETE" else "UPDATE"

                    // Remove old markers from the raw block
                    val dragMarkerRegex = Regex("""\$\{.*?\}|\$.""")
                    val oldText = if (anyNoteModified) {
                        dragMarkerRegex.replace(rawBlockStr, "")
                    } else {
                        dragMarkerRegex.replace(rawBlockStr) { it.value }
                    }

                    // Strip Leading Close Parens
                    val leadingCloseParens = oldText.takeWhile { it == ')' }
                    val oldCleaned = oldText.substring(leadingCloseParens.length)

                    val potentialNewBody = getGlobalTemplate(editState)

                    val oldHadOpen = oldCleaned.contains("(")

                    val newHasOpen = potentialNewBody.contains("(")
                    // An opening '(' goes away, so the matching ')' in a later block must go too
                    if (oldHadOpen && !newHasOpen && potentialNewBody.isNotEmpty() && anyNoteModified) {
                        // Consumed by the first later non-target block that starts with ')'. Only
                        // one ')' is removed, and only once.
                        dropNextCloseParenthesis = true
                    }

                    // The regenerated text is used only when the notes changed and the template is
                    // non-empty. When only the marker changed, the old note text is kept and the
                    // new marker goes in front of it.
                    val finalNoteText = if (potentialNewBody.isNotEmpty() && (anyNoteModified)) {
                        var fixedPotential = potentialNewBody
                        if (fixedPotential.endsWith(")")) {
                            // Looks past the current delimiter. If new text "D)" meets a next
                            // block ")D", this becomes "D" so the ')' is not doubled.
                            val remainder = body.substring(i).trimStart { it in separators }
                            if (remainder.startsWith(")")) {
                                fixedPotential = fixedPotential.dropLast(1)
                            }
                        }
                        fixedPotential
                    } else {
                        oldCleaned
                    }

                    // Re-attach KEPT markers if they were present but not consumed by marker-insertion or preserved in note
                    val shouldPreserve = anyNoteModified

                    val markersToKeep = if (shouldPreserve) {
                        KEEP_MARKERS.filter { code ->
                            val existedInRaw = rawBlockStr.contains(code)
                            val existedInMarker = newMarkerValue.contains(code)
                            val existedInNote = finalNoteText.contains(code)

                            existedInRaw && !existedInMarker && !existedInNote
                        }.joinToString("")
                    } else ""

                    // Reconstruct: separat + leadingParens + marker + markersToKeep + finalNoteText
                    var rawFinalBlock = separat + leadingCloseParens + newMarkerValue + markersToKeep + finalNoteText

                    // Collapse doubled parentheses
                    while (rawFinalBlock.contains("((") || rawFinalBlock.contains("))")) {
                        rawFinalBlock = rawFinalBlock.replace("((", "(").replace("))", ")")
                    }
                    finalBlockContent = rawFinalBlock
                } else {
                    // Not target: Check if it needs repair (Dangling parens)
                    if (dropNextCloseParenthesis && rawBlockStr.startsWith(")")) {
                        validityCheck = "FIX_ORPHEL_)"
                        finalBlockContent = rawBlockStr.substring(1)
                        dropNextCloseParenthesis = false // Repaired
                    } else {
                        finalBlockContent = rawBlockStr
                    }
                }

                // --- CRITICAL REPAIR ENGINE ---
                // 1. Collapse doubled parentheses in the final content
                var repairedBlock2 = finalBlockContent
                while (repairedBlock2.contains("((") || repairedBlock2.contains("))")) {
                    repairedBlock2 = repairedBlock2.replace("((", "(").replace("))", ")")
                }
                val repairedBlock = repairedBlock2

                // 2. Compact a note followed by dashes into one code, keeping its markers
                val finalCompactedBlock = StringBuilder()
                if (repairedBlock.isNotEmpty()) {
                    // We parse strictly as [NoteChar] [Markers] [Dashes]
                    // But markers are inside ${}, so we must skip them.
                    var k = 0
                    while (k < repairedBlock.length) {
                        val c = repairedBlock[k]

                        // Note 'D', rest 'z' or continuation '-'
                        if (c == '-' || c == 'D' || c == 'z') {
                            var noteLength = 1

                            // Scan following markers
                            val markersFound = StringBuilder()
                            var m = k + 1
                            while (m < repairedBlock.length) {
                                // A lone '$' at the end of the block stops the scan and is later
                                // appended as an ordinary character.
                                if (repairedBlock[m] == '$') {
                                    // It is a marker, scan to end
                                    if (m + 1 < repairedBlock.length && repairedBlock[m + 1] == '{') {
                                        val endMark = repairedBlock.indexOf('}', m)
                                        if (endMark != -1) {
                                            markersFound.append(repairedBlock.substring(m, endMark + 1))
                                            m = endMark + 1
                                            continue
                                        }
                                    } else if (m + 1 < repairedBlock.length) {
                                        // Short marker $x
                                        markersFound.append(repairedBlock.substring(m, m + 2))
                                        m += 2
                                        continue
                                    }
                                }
                                break
                            }

                            // Look ahead for following dashes (e.g. "D--" -> "C")
                            // Stop at $
                            while (m < repairedBlock.length && repairedBlock[m] == '-' && noteLength < 4) {
                                // A dash followed by a marker stays on its own
                                if (m + 1 < repairedBlock.length && repairedBlock[m + 1] == '$') break

                                noteLength++
                                m++
                            }

                            // Apply dash compaction
                            // D: 2->8, 3->C, 4->G; others: 2->2, 3->3, 4->4
                            val charToAppendNote = when (noteLength) {
                                1 -> c
                                2 -> if (c == 'D') '8' else '2'
                                3 -> if (c == 'D') 'C' else '3'
                                4 -> if (c == 'D') 'G' else '4'
                                else -> c
                            }

                            finalCompactedBlock.append(charToAppendNote)
                            finalCompactedBlock.append(markersFound)
                            // Advance past markers and dashes
                            k = m
                        } else {
                            // Not a note char: append and advance to preserve other characters
                            finalCompactedBlock.append(c)
                            k++
                        }
                    }
                } else {
                    finalCompactedBlock.append("")
                }

                resultBody.append(finalCompactedBlock.toString())

                // Append the separator (i)
                if (i < n) {
                    // A non-empty separat is prepended to the target block instead. When separat
                    // is empty, the separator in front of the target becomes '|'.
                    if (currentLogicalIdx == targetPointer - 1 && separat.isEmpty() && body[i] in separators) {
                        // Separator just before the target block becomes '|' when no separator is set
                        resultBody.append('|')
                    } else {
                        resultBody.append(body[i])
                    }
                }

                currentBlock.setLength(0)
                currentLogicalIdx++
            } else {
                currentBlock.append(body[i])
            }
            i++
        }

        // --- 3. Reassemble ---
        // Commit cleaned Source by replacing "//" with "/"
        val finalBody = resultBody.toString().replace("//", "/")

        return prefix + finalBody + suffix
    }


    private fun AddOrRemoveGridActionOnTemplate(
        templateLine: String, // Pass the single line, e.g. "z1:A|B"
        editState: TUOEditState
    ): String {
        // --- 1. Context Setup ---
        val isT0 = templateLine.startsWith("T0")
        val prefix: String
        val body: String
        val suffix: String

        if (isT0) {
            prefix = "T0:{"
            body = templateLine.substringAfter("{").substringBeforeLast("}")
            suffix = "}"
        } else {
            val headerMatch = Regex("^(.*?z\\d|.*?z.):").find(templateLine)
            if (headerMatch != null) {
                prefix = headerMatch.value
                body = templateLine.substring(prefix.length)
                suffix = ""
            } else {
                prefix = templateLine.substringBefore(":") + ":"
                body = templateLine.substringAfter(":")
                suffix = ""
            }
        }

        // --- 2. Parsing Template Line ---
        // Tokenize MAINTAINING separators
        // Separators: : | ! / and space - These define blocks.
        val separators = setOf(':', '|', '!', '/', ' ')
        
        val tokens = ArrayList<String>()
        val isSeparator = ArrayList<Boolean>()
        var currentToken = StringBuilder()
        
        var i = 0
        while (i < body.length) {
            val char = body[i]
            if (char in separators) {
                if (currentToken.isNotEmpty()) {
                    tokens.add(currentToken.toString())
                    isSeparator.add(false)
                    currentToken = StringBuilder()
                }
                tokens.add(char.toString())
                isSeparator.add(true)
            } else {
                currentToken.append(char)
            }
            i++
        }
        if (currentToken.isNotEmpty()) {
            tokens.add(currentToken.toString())
            isSeparator.add(false)
        }

        // This will be the body
        val updatedBodyTokens = ArrayList<String>()
        
        if (editState.templateFragment == "-") {
            // --- REMOVE NOTE LOGIC ---
            // Strategy: Identify the LAST Note Block in the stream.
            // N | D | D -> Find last D -> Remove it -> N | D
            
            // Find last note block index
            var lastNoteBlockIndex = -1
            // Removes the last non-separator token. A body made only of separators loses nothing
            // and only gets its separator runs merged.
            for (i in tokens.indices.reversed()) {
                if (!isSeparator[i]) {
                    lastNoteBlockIndex = i
                    break
                }
            }

            // Apply removal if a note block was found
            if (lastNoteBlockIndex != -1) {
                tokens.removeAt(lastNoteBlockIndex)
                isSeparator.removeAt(lastNoteBlockIndex)
            }

            // --- PRESERVE BLOCKS LOGIC ---
            // Reconstruct keeping all blocks
            // Only clean up consecutive separators (e.g. if removal creates ::)
            
            val cleanTokens = ArrayList<String>()
            var lastWasSeparator = false
            
            for (i in tokens.indices) {
                val token = tokens[i]
                val isSep = isSeparator[i]
                
                if (isSep) {
                    // The merge also applies to runs that were already present, anywhere in the
                    // line. "A:B|" loses B, and ":|" becomes "|", giving "A|". "A|B|" becomes
                    // "A|".
                    if (!lastWasSeparator) {
                        cleanTokens.add(token)
                        lastWasSeparator = true
                    } else {
                        // A previous ':' gives way to any other separator; otherwise the extra one is dropped
                        val prevSep = cleanTokens.last()
                        if (prevSep == ":" && token != ":") {
                            cleanTokens[cleanTokens.lastIndex] = token
                        }
                    }
                } else {
                    cleanTokens.add(token)
                    lastWasSeparator = false
                }
            }
            // Joins exact "text" and "separator" tokens
            updatedBodyTokens.addAll(cleanTokens) 
            
        } else {
            // --- ADD NOTE LOGIC ---
            var lastNoteBlockIndex = -1
            for (i in tokens.indices.reversed()) {
                if (!isSeparator[i]) {
                    lastNoteBlockIndex = i
                    break
                }
            }

            if (lastNoteBlockIndex != -1) {
                // "A|B|" becomes "A|B|D", with the D placed right after the first separator that
                // follows the last note. "A|B" has no trailing separator and becomes "A|B!D". An
                // empty body becomes "D".
                if (lastNoteBlockIndex < tokens.lastIndex && isSeparator[lastNoteBlockIndex + 1]) {
                    val sep = tokens[lastNoteBlockIndex + 1]
                    tokens.add(lastNoteBlockIndex + 2, "D")
                    isSeparator.add(lastNoteBlockIndex + 2, false)
                } else {
                    tokens.add("!") 
                    isSeparator.add(true)
                    tokens.add("D")
                    isSeparator.add(false)
                }
            } else {
                tokens.add("D")
                isSeparator.add(false)
            }
            updatedBodyTokens.addAll(tokens)
        }

        val updatedBody = updatedBodyTokens.joinToString("")

        // --- 3. Reassemble ---
        return prefix + updatedBody + suffix
    }
}
