package mg.dot.pelvoro.solfa

class Solfa {
    // Fonction pour RE-ECRIRE les notes en pointant
    // directement leur tuoIndex absolu
    private fun updateNotesInLines(
        lines: MutableList<String>,
        fragments: List<String>, // Ta source unique
        targetIdx: Int,
        editState: TUOEditState
    ) {
        // --- CAS SPÉCIAL : N0 (TUO) ---
        // On intercepte AVANT toute autre logique de notes
        if (editState.tuoIndex == 9999) {
            // On délègue l'ajout sur les grilles à la fonction dédiée
            AddOrRemoveGridActionOnNotes(lines, editState)
            // On quitte immédiatement pour ignorer le reste du processus
            return
        }

        val notesByVoice = editState.notesByVoice
        val originalNotes = editState.originalNotes
        val templateFragment = editState.templateFragment
        val templateCleanSilent = templateFragment.replace(Regex("[()]"), "")

        for (voiceNum in 0..3) {
            val linePrefix = "N${voiceNum + 1}:"
            // Only the first line starting with the prefix is edited, and a voice with no such
            // line is skipped.
            val lineIdx = lines.indexOfFirst { it.startsWith(linePrefix) }

            if (lineIdx != -1) {
                val currentLine = lines[lineIdx]
                val prefix = currentLine.substringBefore(":") + ":"
                val noteBody = currentLine.substringAfter(":")
                val hasAnchor = noteBody.contains("#")
                val noteExpanded = expandNotes(noteBody.replace(Regex("\\s+"), ""))
                // réorganisation pour simplification
                val newNot = notesByVoice[voiceNum] ?: ""
                val oldNot = originalNotes[voiceNum] ?: ""
                // A voice is rewritten only when its new input differs from the original. An empty
                // new input leaves the line as it is.
                val isNoteModified = (newNot != oldNot)

                if (isNoteModified) {
                    val newNote = notesByVoice[voiceNum] ?: ""
                    if (newNote.isNotEmpty()) {
                        val inputClean = revertMusicalInput(newNote)
                        // Tokenizer : \\s# capture aussi un dièse précédé d'un espace
                        val tokenRegex = Regex("""#\S[',]*|\s#\S[',]*|/|\(|\)|\$\{[^\}]+\}|[drmfsltDRFSTzw][0-9'¹²³⁴⁵₁₂₃₄₅,]*|[-.―•]""")
                        // The line is rebuilt only from these tokens. Any character the regex does
                        // not match is lost when the line is written back.
                        val allTokens = tokenRegex.findAll(noteExpanded)
                            .map { it.value.trim() }
                            .filter { it.isNotEmpty() }
                            .toList()

                        val targetPointer = getNotePointer(fragments, targetIdx, currentLine)

                        // On déclare la liste qui va recevoir notre nouvelle phrase
                        val resultTokens = mutableListOf<String>()

                        // This counts notes and dashes as positions for comparison with
                        // targetPointer. Structural tokens never advance it.
                        var currentLogicalIdx = 0
                        var i = 0
                        // Indices des tokens (tirets/z) déjà consommés par une suppression
                        val consumedTokenIndices = mutableSetOf<Int>()
                        // boucle d'analyse des notes/tokens
                        while (i < allTokens.size) {
                            // Token déjà consommé : on le saute
                            if (i in consumedTokenIndices) {
                                // Consumed tokens are left out of the output but still advance the
                                // index when they are a note or dash. Later positions therefore
                                // still line up with targetPointer.
                                val token = allTokens[i]
                                val isSplitBlock = token.startsWith("\${") && token.endsWith("}")

                                // On compte le pointeur uniquement si ce n'est pas un bloc collé
                                if (token.matches(Regex("[drmfsltDRFSTzw].*|[-―]")) && !isSplitBlock) {
                                    currentLogicalIdx++
                                }
                                i++
                                continue
                            }
                            // 1. On récupère le token actuel
                            val token = allTokens[i]

                            // 2. On détecte si c'est un bloc collé (statut splitBlock)
                            val isSplitBlock = token.startsWith("\${") && token.endsWith("}")

                            // 3. LOGIQUE DE STRUCTURE
                            // On combine le contenu (#) et le statut (splitBlock)
                            val isStructural = token.contains("#") || token == "/" ||
                                    token == "(" || token == ")" || isSplitBlock

                            if (isStructural) {
                                // Les structures sont recopiées telles quelles
                                resultTokens.add(token)
                                i++
                                continue
                            }

                            // 4. LOGIQUE DE CIBLE
                            if (currentLogicalIdx == targetPointer) {
                                val originalToken = allTokens[i]

                                // A. COLLECTE DES DONNÉES
                                val rawUserTokens = tokenRegex.findAll(revertMusicalInput(newNot)).map { it.value.trim() }.toList()

                                // --- FILTRE D'AMINCISSEMENT ---
                                // On filtre la liste brute si le gabarit contient un tiret
                                val newUserTokens = if (editState.templateFragment.contains("-")) {
                                    // Maigreur : On ne garde que les notes pures (d, r, m...) et les parenthèses
                                    rawUserTokens.filter { it.matches(Regex("[drmfsltDRFSTzw\\(\\)].*")) }
                                } else {
                                    // When the template holds a dash, only notes and parentheses
                                    // from the new input survive. Dashes and dots typed by the
                                    // user are ignored.
                                    rawUserTokens // Légion : On garde tout
                                }
                                // On stocke aussi la version ANCIENNE COMPLETE (avec les rondes)
                                val oldUserTokens = tokenRegex.findAll(revertMusicalInput(oldNot)).map { it.value.trim() }.toList()

                                val firstNewNote = newUserTokens.firstOrNull { it.matches(Regex("[drmfsltDRFSTzw].*")) } ?: ""
                                val firstOldNote = oldUserTokens.firstOrNull { it.matches(Regex("[drmfsltDRFSTzw].*")) } ?: ""

                                val (_, newLvl) = parseNoteAndOctave(firstNewNote)
                                val (_, oldLvl) = parseNoteAndOctave(firstOldNote)
                                // Only the first note of each input sets the shift. For example,
                                // if the old input's first note parses to level 0 and the new one
                                // to level 1, octaveDiff is 1, and a file note at level 2 is
                                // rewritten at level 3.
                                val octaveDiff = newLvl - oldLvl

                                // On compte les tokens de l'ancien paquet à remplacer
                                val oldTokensForThisFragment = tokenRegex.findAll(revertMusicalInput(oldNot))
                                    .map { it.value.trim() }
                                    .filter { it.matches(Regex("[drmfsltDRFSTzw].*|[-―]")) }
                                    .toList()
                                // This many file tokens are skipped after the insertion, starting
                                // at the target token itself. Any non-structural token counts
                                // toward the skip, dots included, even though only notes and
                                // dashes were counted here.
                                val dynamicDeleteCount = oldTokensForThisFragment.size

                                // i does not move inside this loop. Every new note therefore takes
                                // its octave from allTokens[i], the target token, shifted by
                                // octaveDiff.
                                for (ut in newUserTokens) {
                                    // --- DÉTECTION DE SUPPRESSION ---
                                    // 1. On cherche si le token est suivi d'une flèche < dans l'input clean
                                    // Regex.escape pour que les caractères comme - ou # soient traités comme du texte
                                    val dropRegex = Regex(Regex.escape(ut) + "<")
                                    // The "<" search runs over the whole new input, so a single
                                    // "-<" anywhere marks every "-" in newUserTokens as dropped.
                                    // The same holds for "z" and "―".
                                    val isThisNoteDropped = dropRegex.containsMatchIn(revertMusicalInput(newNot))

                                    if (isThisNoteDropped) {
                                        // C'est un token que l'utilisateur veut supprimer.
                                        // 2. Seuls les tirets, z et ― sont concernés
                                        when (ut) {
                                            "-" -> (true)  // On garde
                                            "z" -> (true)  // On garde
                                            "―" -> (true)  // On garde
                                            else -> continue // On jette l'intrus (ex: une note soliste)
                                        }
                                        // 3. On cherche dans l'avenir du code source le prochain token tiret/z
                                        // qu'on n'a pas encore marqué comme consommé
                                        var foundDashIdx = -1
                                        for (lookAheadIdx in i until allTokens.size) {
                                            val lat = allTokens[lookAheadIdx]
                                            val latIsSplit = lat.startsWith("\${") && lat.endsWith("}")
                                            // Any token starting with z qualifies, octave marks
                                            // included, but split blocks and already-consumed
                                            // tokens never do.
                                            if ((lat.matches(Regex("[-―]")) || lat.startsWith("z")) &&
                                                (lookAheadIdx !in consumedTokenIndices) && !latIsSplit) {
                                                foundDashIdx = lookAheadIdx
                                                break
                                            }
                                        }

                                        // 4. On supprime ce tiret/z physiquement du code source final
                                        if (foundDashIdx != -1) {
                                            // A marked index is later skipped by the main loop and
                                            // by the skip loop below, without counting toward
                                            // skipped. If no dash or z lies ahead, the drop
                                            // removes nothing.
                                            consumedTokenIndices.add(foundDashIdx)
                                        }
                                        continue // On ne l'ajoute PAS à resultTokens
                                    }
                                    // 5. APPLICATION DU NOUVEAU TOKEN (Note ou Structure)
                                    // Les parenthèses sont recopiées telles quelles
                                    if (ut == "(" || ut == ")") {
                                        resultTokens.add(ut)
                                    }
                                    else {
                                        // On applique l'octave en PRÉSERVANT la base
                                        val processedToken = if (ut.matches(Regex("[drmfsltDRFSTzw].*"))) {
                                            // On va chercher le token original dans la ligne du fichier
                                            // allTokens[i] est la note exacte que l'utilisateur a cliquée !
                                            val (fileBase, fileLvl) = parseNoteAndOctave(allTokens[i])

                                            // On garde la BASE de la note saisie (ut), on ignore son octave
                                            val (uBase, _) = parseNoteAndOctave(ut)

                                            // On RECOLLE en partant de l'octave d'origine (fileLvl)
                                            uBase + formatOctave(fileLvl + octaveDiff)
                                        }
                                        else {
                                            ut // Les structures restent intactes
                                        }
                                        resultTokens.add(processedToken)

                                        // On incrémente le pointeur si on a ajouté une vraie note
                                        if (processedToken.matches(Regex("[drmfsltDRFSTzw].*|[-―]"))) {
                                            currentLogicalIdx++
                                        }

                                    }
                                } // FIN DU FOR
                                var skipped = 0
                                while (skipped < dynamicDeleteCount && i < allTokens.size) {
                                    if (i in consumedTokenIndices) {
                                        i++
                                        continue
                                    }

                                    val nextT = allTokens[i]
                                    val nextIsSplit = nextT.startsWith("\${") && nextT.endsWith("}")

                                    // On ignore les structures
                                    if (nextT.contains("#") || nextT == "/" || nextT == "(" || nextT == ")" || nextIsSplit) {
                                        // si le contexte (hasAnchor) ou un bloc collé est présent, on garde !
                                        if (hasAnchor || nextIsSplit) {
                                            resultTokens.add(nextT)
                                        }
                                    }
                                    else {
                                        // C'est la vieille note solitaire ou pleine de l'ancien fragment qu'on doit supprimer
                                        skipped++
                                    }
                                    i++
                                }

                                // This bump puts the index past targetPointer. Since the test is
                                // an equality, the replacement runs at most once per line.
                                currentLogicalIdx++
                            } else {
                                // Tokens non ciblés : recopie simple
                                resultTokens.add(token)
                                // Here every non-structural token advances the index, dots
                                // included.
                                currentLogicalIdx++
                                i++
                            }
                        }

                        // On écrase la ligne avec le texte final reconstruit
                        lines[lineIdx] = prefix + resultTokens.joinToString("")
                    }
                }

            }

        }
    }

    // Ajoute une note "d" après la dernière note de chaque voix quand le gabarit vaut "+"
    private fun AddOrRemoveGridActionOnNotes(lines: MutableList<String>, editState: TUOEditState) {
        for (voiceNum in 0..3) {
            val linePrefix = "N${voiceNum + 1}:"
            val lineIdx = lines.indexOfFirst { it.startsWith(linePrefix) }

            if (lineIdx != -1) {
                val currentLine = lines[lineIdx]
                val prefix = currentLine.substringBefore(":") + ":"
                val noteBody = currentLine.substringAfter(":")

                // This tokenizer has no ${...} alternative and no ⁵ or ₅ marks, unlike the one in
                // updateNotesInLines.
                val tokenRegex = Regex("""#\S[',]*|\s#\S[',]*|/|\(|\)|[drmfsltDRFSTzw][0-9'¹²³⁴₁₂₃₄,]*|[-.―•]""")
                val noteExpanded = expandNotes(noteBody.replace(Regex("\\s+"), ""))
                val allTokens = tokenRegex.findAll(noteExpanded)
                    .map { it.value.trim() }
                    .filter { it.isNotEmpty() }
                    .toMutableList()

                // --- LA LOGIQUE D'AJOUT FILTRÉE ---
                if (editState.templateFragment == "+") {
                    // On cherche la dernière note pure (on ignore les dièses d'octave et les structures)
                    val lastNoteIdx = allTokens.indices.reversed().firstOrNull { idx ->
                        val token = allTokens[idx]
                        // Dashes and dots count as the last note here, so the "d" can land after a
                        // dash.
                        !token.contains("#") && token != "/" && token != "(" && token != ")"
                    } ?: -1

                    // On a line holding only structures, or nothing, the "d" goes at the very end.
                    if (lastNoteIdx != -1) {
                        // On insère juste après cette note !
                        allTokens.add(lastNoteIdx + 1, "d")
                    } else {
                        // Ligne vide ? On met un d au bout
                        allTokens.add("d")
                    }
                }

                // The line is rewritten even when the template is not "+". Whitespace and
                // unmatched characters are dropped either way.
                lines[lineIdx] = prefix + allTokens.joinToString("")
            }

        }

    }
}
