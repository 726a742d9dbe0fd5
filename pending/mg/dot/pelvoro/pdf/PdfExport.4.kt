package mg.dot.pelvoro.pdf

import pelvoro.composeapp.generated.resources.Res
import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.solfa.TimeUnitObject
import org.apache.fontbox.ttf.TTFParser
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.font.PDType0Font

// ═══════════════════════════════════════════════════════════════
//  POINT D'ENTRÉE PRINCIPAL
// ═══════════════════════════════════════════════════════════════

private suspend fun generatePdfToBytes(
    gridData:  GridTUOData,
    songTitle: String,
    measure:   String,
    stanza:    Int,
    nbStanza:  Int,
    songKey:   String,
    songAut:   String,
    songComp:  String,
    songRythm: String,
    settings:  PrintSettings
): Pair<ByteArray, String> {

    // The first entry of tuoList is always skipped; every layout, row split and stanza text below
    // works on the remainder.
    val tuoList = gridData.tuoList.drop(1)

    val REGEX_PREFIX_DIGITS = Regex("(\\d+)\\.")
    val REGEX_CLEAN         = Regex("^(\\d+\\.)+")
    val REGEX_HAS_LYRIC     = Regex("[a-zA-Z0-9]")

    // ── Paramètres de mise en page ──
    // 1) Décomposer tous les paramètres géométriques dans des variables locales :
    val markerHeight   = settings.markerHeight
    val noteFontSize   = settings.noteFontSize
    val lyricFontSize  = settings.lyricFontSize
    val noteLineH      = settings.noteLineH
    val lyricLineH     = settings.lyricLineH
    val extraSylLineH  = settings.extraSylLineH
    val adjustedMargin = settings.adjustedMargin
    val interRowGap    = settings.interRowGap
    val marginX        = settings.marginX
    val marginY        = settings.marginY
    val headerH        = settings.headerH
    val pageWidth      = settings.pageWidth
    val pageHeight     = settings.pageHeight

    // 1. Configuration des dimensions cibles
    val usableWidth: Float   = pageWidth - 2 * marginX

    // 2. Lecture du NOMBRE CIBLE DE BLOCS défini par l'utilisateur dans les réglages
    val customNbGrid: Int = settings.nbGridOnMeasure

    // ── Polices visuelles ──
    // Ressources composeResources via Res.readBytes()
    val customFontBytes              = Res.readBytes("font/Lucida-Sans-Unicode.ttf")
    val lyricFontBytes               = Res.readBytes("font/LinLibertine_R.ttf")
    val markerItalicFontBytes        = Res.readBytes("font/PT_Serif_Bold_Italic.ttf")
    val markerBoldFontBytes          = Res.readBytes("font/PTSerif_Bold.ttf")
    val emmentalerFontBytes          = Res.readBytes("font/Emmentaler.ttf")
    val logoBytes = Res.readBytes("drawable/icon.png")

    return PDDocument().use { doc ->

        val customFont          = PDType0Font.load(doc, ByteArrayInputStream(customFontBytes), false)
        val lyricFont           = PDType0Font.load(doc, ByteArrayInputStream(lyricFontBytes), false)
        val markerItalicBoldFont = PDType0Font.load(doc, ByteArrayInputStream(markerItalicFontBytes), false)
        val markerBoldFont       = PDType0Font.load(doc, ByteArrayInputStream(markerBoldFontBytes), false)
        val markerEmmetFont     = PDType0Font.load(doc, ByteArrayInputStream(emmentalerFontBytes), false)

        val emmentalerTTF: TrueTypeFont = TTFParser()
            .parse(RandomAccessReadBuffer(emmentalerFontBytes))

        // ── Calcul dynamique optimal de la largeur de colonne ──
        val bestColW = bestColWidthPt(tuoList, customFont, noteFontSize, lyricFont, lyricFontSize)
        // Only the numerator of the time signature matters. A missing or non-numeric value falls
        // back to 4, which selects binary grouping.
        val numRaw = measure.substringBefore("/", measure).trim().toIntOrNull() ?: 4
        val multiple = when (numRaw) {
            2, 4, 8, 10 -> 4  // Binaire ou métriques mixtes classiques (4/4, 2/4)
            3, 6, 9, 12 -> 3  // Composé ou polyrythmique (3/4, 6/8)
            else -> 4         // Fallback de sécurité pour les autres métriques (5/4, 7/4...)
        }
        // A non-zero nbGridOnMeasure is used as is, so the measure-based alignment applies only in
        // auto mode.
        val colCount = if (customNbGrid == 0) {
            // Si l'utilisateur laisse la valeur "auto" à 0, on divise la largeur de la page par la largeur optimale
            val rawColsInt = (usableWidth / bestColW).toInt()
            // Rounds down to a multiple of the beat grouping so rows break on whole measures.
            // Example: usableWidth 500, bestColW 30 gives 16 columns; for 6/8 (multiple 3) that
            // becomes 15.
            val alignedCols = (rawColsInt / multiple) * multiple
            // If the page cannot hold even one group, at least one full group is still used and
            // the columns may become narrower than bestColW.
            alignedCols.coerceAtLeast(multiple)
        } else {
            customNbGrid
        }
        // ── Recalculer colWidth à partir du resultat real ──
        val colWidth: Float = usableWidth / colCount

        val hasVoiceLabels = tuoList.any { it.voiceMarkers.isNotEmpty() }
        val voiceLabelMap  = if (hasVoiceLabels) collectVoiceLabelMap(tuoList) else emptyMap()

        val voiceLabelFontSize = noteFontSize * 0.85f
        val satbLabelFont      = lyricFont
        val satbLabelSize      = noteFontSize * 0.85f
        val ss = listOf("S", "A", "T", "B")
        val maxSatbCharW  = ss.maxOfOrNull { textWidth(satbLabelFont, satbLabelSize, it) } ?: 8f
        val estimatedBraceW = 14f
        val satbBlockWidth     = if (hasVoiceLabels) maxSatbCharW + estimatedBraceW + 6f else 0f
        val voiceLabelColumnWidth = if (hasVoiceLabels)
            computeVoiceLabelColumnWidth(voiceLabelMap, markerItalicBoldFont, voiceLabelFontSize, satbBlockWidth)
        else 0f

        val reductionCols = if (hasVoiceLabels && colWidth > 0f)
            // The voice-label column takes whole note columns from the first row. Example: label
            // width 50 and colWidth 30 cost 2 columns, and at least 1 is taken once labels exist.
            ceil(voiceLabelColumnWidth / colWidth).toInt().coerceAtLeast(1)
        else 0
        // Never drops below one column, so a very wide label column still leaves a single note
        // column on the first row.
        val firstRowColCount = if (hasVoiceLabels) (colCount - reductionCols).coerceAtLeast(1) else colCount

        // ── Détection nbStanza en mode SATB (paroles superposées) ──
        // En mode SATB, plusieurs voix/syllabes s'affichent sous la même note
        // sur des lignes superposées, ce qui réduit la capacité pour plusieurs strophes.
        // Règle : si au moins une note a 2+ syllabes (lignes superposées), on n'affiche
        // qu'une seule strophe (la première sélectionnée), et tous les couplets supplémentaires vont
        // dans le bloc de fin.
        val maxSylsSize = tuoList.maxOfOrNull { tuo ->
            (1..nbStanza).maxOfOrNull { tuo.getSingleSyllable(it).size } ?: 1
        } ?: 1
        // A note that carries two or more syllable lines in any stanza switches the whole song to
        // stacked lyrics. Only one stanza then stays under the score.
        val hasOverrideLyrics = maxSylsSize >= 2

        val allStanzas = (1..nbStanza).toList()
        // Stanza numbers outside 1..nbStanza are ignored. An empty selection leaves both the score
        // lyrics and the end block empty.
        val selectedInSettings  = settings.selectedStanzasInScore.filter { it in allStanzas }
        val (stanzasRemaining, stanzasToShow) = if (selectedInSettings.isNotEmpty()) {
            // Utilisateur : garder les strophes choisies dans la partition ;
            // si mode SATB détecté, forcer à n'afficher qu'une seule strophe
            // en haut (la première sélectionnée) et envoyer le reste dans le bloc fin.
            val rowsStanzas = if (!hasOverrideLyrics) selectedInSettings
                              else listOf(selectedInSettings.first())
            // Every stanza not printed under the notes goes to the end block, including ones the
            // user did not select.
            val remaining = allStanzas.filter { it !in rowsStanzas }
            Pair(remaining, rowsStanzas)
        } else {
            // Aucune strophe sélectionnée : rien sous les notes ni dans le bloc de fin.
            Pair(emptyList(), emptyList())
        }

        var cs = newPage(settings, doc, logoBytes, pageWidth, pageHeight)
        var y  = pageHeight - marginY - headerH

        drawHeader(cs, customFont, lyricFont, markerBoldFont, markerEmmetFont, pageWidth,
            pageHeight, marginX, marginY, usableWidth,
            songTitle, songAut, songRythm, songComp, songKey, measure, stanza, nbStanza)

        val pitchPattern = Regex("\\b(d|di|r|ri|m|mi|f|fi|s|si|l|la|t|ta)\\b")

        val allRows = buildList<List<TimeUnitObject>> {
            if (tuoList.isNotEmpty()) {
                // The first row is shorter when voice labels take part of its width. Later rows
                // use the full colCount.
                val firstChunkSize = minOf(tuoList.size, firstRowColCount)
                add(tuoList.take(firstChunkSize))
                var idx = firstChunkSize
                while (idx < tuoList.size) {
                    val remaining = tuoList.size - idx
                    val nextSize  = minOf(remaining, colCount)
                    add(tuoList.subList(idx, idx + nextSize))
                    idx += nextSize
                }
            }
        }

        // Trailing rows that hold only separators or silences are dropped. If every row is like
        // that, nothing is drawn.
        val rows = if (allRows.size > 1 && isRowEmptyOrSeparatorOnly(pitchPattern, allRows.last())) {
            val lastKept = allRows.indexOfLast { !isRowEmptyOrSeparatorOnly(pitchPattern, it) }
            if (lastKept < 0) emptyList() else allRows.take(lastKept + 1)
        } else {
            allRows
        }

        // This is computed on allRows, before trimming. A last row holding only a bar separator is
        // drawn as a closing bar on the last visible row instead of as its own row.
        val hasTrailingBarlineRow = allRows.size > 1 &&
                allRows.last().let { lr ->
                    lr.size == 1 &&
                            lr.first().noteAsMultiString().trim().isEmpty() &&
                            lr.first().sep0 in listOf("|", "/")
                }

        rows.forEachIndexed { rowIdx, rowTuos ->

            val isFirstRow            = rowIdx == 0
            val isFirstRowWithVoiceLabels = isFirstRow && hasVoiceLabels
            val currentRowColCount    = if (isFirstRowWithVoiceLabels) firstRowColCount else colCount
            val notesStartX           = if (isFirstRowWithVoiceLabels) marginX + voiceLabelColumnWidth else marginX
            val currentRowUsableWidth = if (isFirstRowWithVoiceLabels) (usableWidth - voiceLabelColumnWidth).coerceAtLeast(1f) else usableWidth
            val currentRowColWidth    = currentRowUsableWidth / currentRowColCount

            val isLastVisualRow       = rowIdx == rows.size - 1
            // The extra line keeps room for the lines below the last voice.
            val maxNoteLines          = (rowTuos.maxOfOrNull { it.noteAsMultiString().split("\n").size } ?: 1) + 1
            // ── maxLyricLines : uniquement la strophe courante pour calculer rowH ──
            val maxLyricLines  = rowTuos.maxOfOrNull {
                it.getSingleSyllable(stanza).size
            } ?: 0

            val rowHasMarkers = rowTuos.any { !it.pTemplate.markerToString().isBlank() || it.isTriolet() || it.hasHairPin() != null }
            val noteBlockH    = (maxNoteLines * noteLineH)
            // Nombre de strophes comptées sous la ligne courante : 1 en mode SATB, sinon 2 si possible
            val nbStanzasToShow = if (maxSylsSize >= 2) 1 else if (nbStanza >= 2) 2 else 1
            val lyricBlockH   = maxLyricLines * lyricLineH * nbStanzasToShow
            // The fixed 10 pt per stanza plus 8 pt is padding. An underestimate can only push
            // content toward the bottom margin, because the page break uses this figure.
            val rowH          = (if (rowHasMarkers) markerHeight else 0f) + noteBlockH + lyricBlockH + 10f * nbStanzasToShow + 8f

            // A new page has no header, so y restarts at the top margin alone.
            if (y - rowH < marginY) {
                cs.close(); cs = newPage(settings, doc, logoBytes, pageWidth, pageHeight); y = pageHeight - marginY
            }

            val notesStartY = if (rowHasMarkers) y - markerHeight else y

            // Lignes supplémentaires par voix (S, A, T, B) selon les préfixes "1.", "2."... des syllabes
            val spacings = mutableListOf(0, 0, 0, 0)

            // spacings is shared by the whole row. A flag set by any column adds an extra line for
            // that voice in every column of the row.
            for (tuo in rowTuos) {

                // The result is discarded; only a side effect of the call, if any, is kept.
                singingVoiceIndices(pitchPattern, tuo)

                val rawSyls = tuo.getSingleSyllable(stanza)

                val rawSyl0    = rawSyls.getOrNull(0) ?: ""
                val cleanSyl0  = rawSyl0.replace(REGEX_CLEAN, "").trim()
                val syl0HasRealText = REGEX_HAS_LYRIC.containsMatchIn(cleanSyl0) && cleanSyl0.any { it !in "-―—" }

                val syl0EstVraimentVide = !REGEX_HAS_LYRIC.containsMatchIn(cleanSyl0) || cleanSyl0.all { it in "-―—" }

                val uneAutreVoixPrendLeSoprano = (1..4).any { v ->
                    val s = rawSyls.getOrNull(v) ?: ""
                    s.contains("1.") && REGEX_HAS_LYRIC.containsMatchIn(s.replace(REGEX_CLEAN, ""))
                }

                val aDuTexteAuNiveauSoprano = !syl0EstVraimentVide || uneAutreVoixPrendLeSoprano

                for (vIdx in 1..4) {
                    val rawSyl         = rawSyls.getOrNull(vIdx) ?: ""
                    val cleanContent   = cleanSyllable(rawSyl)
                    val hasActualText  = REGEX_HAS_LYRIC.containsMatchIn(cleanContent) && cleanContent.any { it !in "-―—" }

                    if (rawSyl.isNotBlank() && hasActualText) {
                        val prefixes = REGEX_PREFIX_DIGITS.findAll(rawSyl).map { it.groupValues[1].toInt() }.toList()
                        if (prefixes.isEmpty()) continue
                        val hasDuoSA  = prefixes.size == 2 && prefixes.containsAll(listOf(1, 2))
                        val hasDuoAT  = prefixes.size == 2 && prefixes.containsAll(listOf(2, 3))
                        val hasDuoTB  = prefixes.size == 2 && prefixes.containsAll(listOf(3, 4))
                        val hasTrioATB = prefixes.size == 3 && prefixes.containsAll(listOf(2, 3, 4))
                        // Syllables prefixed for all four voices are shared by everyone and add no
                        // extra line.
                        val isUnisson  = prefixes.containsAll(listOf(1, 2, 3, 4))

                        // A syllable covering voices 2 and 3 moves the extra line from alto to
                        // tenor. This runs before the duo checks, so a later flag can still set
                        // alto again.
                        if (prefixes.contains(2) && prefixes.contains(3)) {
                            spacings[2] = 1
                            spacings[1] = 0   // Annule le décalage précédemment inscrit pour A
                        }
                        if (!isUnisson) {
                            // 1. On traite d'abord les trios et duos multi-voix
                            if (hasTrioATB) {
                                spacings[3] = 1
                            } else if (hasDuoSA) {
                                spacings[1] = 1
                            } else if (hasDuoTB) {
                                spacings[3] = 1
                            } else {
                                // 2. Sinon, on parcourt les marqueurs individuellement
                                for (prefix in prefixes) {
                                    when (prefix) {
                                        1 -> {
                                            // Vérifier si le soprano a un mot dans la strophe courante
                                            if (syl0HasRealText && prefixes.contains(1)) {
                                                spacings[0] = 1
                                            }
                                        }
                                        2 -> if (!prefixes.contains(1)) spacings[1] = 1
                                        3 -> if (!prefixes.contains(2)) spacings[2] = 1
                                        4 -> if (!prefixes.contains(3)) spacings[3] = 1
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The frozen copy is what every drawing step below reads, so all columns in the row
            // share one vertical layout.
            val customSpacings = spacings.toList() // mutables on les fige

            if (rowHasMarkers) {
                rowTuos.forEachIndexed { colIdx, tuo ->
                    val x = notesStartX + colIdx * currentRowColWidth
                    drawMarkers(
                        markerHeight, cs, tuo, x, currentRowColWidth, y, markerBoldFont, markerItalicBoldFont, markerEmmetFont,
                        noteFontSize,
                        emmentalerTTF
                    )
                    // The full row column count is passed, which can differ from this row's actual
                    // number of items on a shorter last row.
                    drawHairPinForTUO(cs, tuo, currentRowColCount, x, currentRowColWidth, y, noteLineH)
                }
            }

            // ── Accolade verticale regissant les voix ──

            val braceTop = notesStartY + noteLineH * 0.85f

            // Dernière voix de la ligne, bornée à 0..3
            val lastVoiceIdx = (maxNoteLines - 1).coerceIn(0, 3)

            // Ligne physique finale en tenant compte des lignes supplémentaires
            val totalVirtualSlots = getVirtualLineIndex(lastVoiceIdx, customSpacings) + 1

            // Le bas de l'accolade s'arrête sous la dernière ligne utilisée (1 slot = noteLineH)
            val braceBottom = notesStartY - (totalVirtualSlots - 1) * noteLineH

            // Dessin des libellés de voix dans la marge gauche
            if (isFirstRowWithVoiceLabels) {
                drawVoiceLabels(cs, voiceLabelMap, markerItalicBoldFont, voiceLabelFontSize, marginX, notesStartY, noteLineH, customSpacings)
            }

            // ── Abréviations S/A/T/B (marges gauche) et accolade ──
            val voiceLabels = listOf("S", "A", "T", "B")
            // lyricFont comes from PDType0Font.load and is not null, so the fallback to customFont
            // never applies here and in the similar places below.
            val labelFont   = lyricFont ?: customFont
            val labelSize   = noteFontSize * 0.85f

// Largeur de l'accolade : de 8 à 22 pt, proportionnelle à la hauteur de portée
            val braceW    = ((braceTop - braceBottom) * 0.12f).coerceIn(8f, 22f)
            // labelX is not used further on; the S/A/T/B letters are placed from satbRightEdge.
            val labelX     = marginX - braceW - 3f   // abréviation à gauche de l'accolade
            val satbRightEdge = notesStartX - braceW - 3f

            // The S/A/T/B letters are drawn on every row, not just the first. They are
            // right-aligned to satbRightEdge, on the same virtual line as their voice.
            for ((li, label) in voiceLabels.take(maxNoteLines).withIndex()) {

                // On calcule l'index physique absolu qui tient compte des lignes supplémentaires
                val vLi = getVirtualLineIndex(li, customSpacings)

                // On parcourt du haut vers le bas en sautant invisiblement avec 'vLi'
                val labelY = notesStartY - vLi * noteLineH

                val labelColor = when (label) {
                    "S" -> Color(180, 0, 0)           // rouge
                    "A" -> Color(0, 120, 0)            // vert
                    "T" -> Color(0, 0, 180)            // bleu
                    "B" -> Color(0, 100, 120)          // teal
                    else -> Color.BLACK
                }

                // Saving and restoring the graphics state keeps the voice colour from spreading to
                // later text.
                cs.saveGraphicsState()
                cs.beginText()
                cs.setFont(satbLabelFont, satbLabelSize)
                cs.setNonStrokingColor(labelColor)
                cs.newLineAtOffset(satbRightEdge - textWidth(satbLabelFont, satbLabelSize, label), labelY)
                cs.showText(label)
                cs.endText()
                cs.restoreGraphicsState()
            }

            // Dessin de l'accolade
            drawCurlyBrace(cs, notesStartX, braceTop, braceBottom)

            val lineBottom = braceBottom
            val lineTop    = notesStartY + noteLineH * 0.85f

            rowTuos.forEachIndexed { colIdx, tuo ->
                val x = notesStartX + colIdx * currentRowColWidth

                // This draws the closing barline taken from the dropped trailing row at the right
                // edge of the last column. "/" adds a second stroke.
                if (hasTrailingBarlineRow && isLastVisualRow && colIdx == rowTuos.size - 1) {
                    val finalX      = x + currentRowColWidth
                    val sepToDraw   = allRows.last().first().sep0
                    cs.setStrokingColor(0f, 0f, 0f); cs.setLineWidth(0.8f)
                    val sepW = textWidth(customFont, noteFontSize, "|")
                    cs.moveTo(finalX - sepW, lineTop); cs.lineTo(finalX - sepW, lineBottom); cs.stroke()
                    if (sepToDraw == "/") { cs.moveTo(finalX - sepW * 0.5f, lineTop); cs.lineTo(finalX - sepW * 0.5f, lineBottom); cs.stroke() }
                }

                // Bar separators are drawn as vertical lines at the left of the cell. The note
                // then moves right by one "|" width plus 2 pt so it does not overlap them.
                val sepW  = textWidth(customFont, noteFontSize, "|")
                val noteX = when (tuo.sep0) {
                    "/", "|" -> {
                        cs.setStrokingColor(0f, 0f, 0f); cs.setLineWidth(0.8f)
                        cs.moveTo(x + sepW * 0.2f, lineTop); cs.lineTo(x + sepW * 0.2f, lineBottom); cs.stroke()
                        if (tuo.sep0 == "/") { cs.moveTo(x + sepW * 0.7f, lineTop); cs.lineTo(x + sepW * 0.7f, lineBottom); cs.stroke() }
                        x + sepW + 2f
                    }
                    else -> x
                }

                val noteLines = tuo.noteAsMultiString().split("\n")

                noteLines.forEachIndexed { li, line ->
                    val isSilence = line.isBlank() || !pitchPattern.containsMatchIn(line)
                }

                val allSyls           = tuo.getSingleSyllable(stanza)

                val nonSilencePositions = mutableListOf<Int>()

                noteLines.forEachIndexed { li, line ->

                    // On calcule la ligne physique cible une seule fois par tour de boucle
                    val vLi = getVirtualLineIndex(li, customSpacings)
                    // Each voice line is pushed down by the extra lines reserved for the voices
                    // above it.
                    val currentY = notesStartY - vLi * noteLineH

                    if (!line.isBlank() && pitchPattern.containsMatchIn(line)) {
                        nonSilencePositions.add(li)
                    }

                    // 1. DESSIN DE LA NOTE UNIQUEMENT (lignes non vides)
                    if (!line.isBlank()) {
                        // A line containing ">" goes through the modulation renderer instead of
                        // the subscript renderer.
                        if (line.contains(">")) {
                            drawNoteWithModulation(cs, customFont, noteFontSize, line, noteX, currentY)
                        } else {
                            drawNoteWithSubscript(cs, customFont, markerBoldFont, noteFontSize, line, noteX, currentY)
                        }
                    }

                    // TRAÇAGE DES ESPACES
                    val spaceCount = customSpacings.getOrNull(li) ?: 0
                    for (s in 1..spaceCount) {
                        val virtualY = notesStartY - (vLi + s) * noteLineH
                    }
                }

                // TRAÇAGE DES SOULIGNEMENTS
                drawTUOUnderlines(cs, tuo, customFont, noteFontSize, x, notesStartY, noteLineH, currentRowColWidth, customSpacings)
            }

            // ── Fin de bloc et passage au carton de paroles ──

            val lastVoiceIndex = (maxNoteLines - 1).coerceIn(0, 3)
            val lastVirtualIndex = getVirtualLineIndex(lastVoiceIndex, customSpacings)
            // Adds the extra lines reserved below the last voice, so lyrics start under them.
            val totalAreaSlots = lastVirtualIndex + customSpacings[lastVoiceIndex]

            val finalBraceBottom = notesStartY - totalAreaSlots * noteLineH

            // Lyrics drop by a further 20% of the total reserved extra-line height. Example: 2
            // extra lines with noteLineH 12 add 4.8 pt.
            val lyricStartY = finalBraceBottom - adjustedMargin - ((customSpacings.sum() * noteLineH) * 0.2f)

            var lowestYOfThisRow = finalBraceBottom

            stanzasToShow.forEachIndexed { stanzaIdx, currentStanza ->

                val yLyricOffset = stanzaIdx * (lyricLineH * 1.1f)
                val yLyric = lyricStartY - yLyricOffset

                val allTemps = rowTuos.map { tuo -> tuo.getSingleSyllable(currentStanza) }
                val maxLinesThisStanza = allTemps.maxOfOrNull { it.size } ?: 1
                val hasLyrics = allTemps.any { it.any { line -> line.isNotEmpty() } }

                if (hasLyrics) {
                    val stanzaNumTxt = "$currentStanza."
                    val stanzaNumSize = lyricFontSize * 0.85f
                    val stanzaNumFont = lyricFont ?: customFont
                    // If the width cannot be measured, the number falls back to 0 and is drawn 4
                    // pt left of the notes.
                    val stanzaNumW = try { stanzaNumFont.getStringWidth(stanzaNumTxt) / 1000f * stanzaNumSize } catch (_: Exception) { 0f }

                    cs.beginText()
                    cs.setFont(stanzaNumFont, stanzaNumSize)
                    cs.setNonStrokingColor(Color.BLACK)
                    cs.newLineAtOffset(notesStartX - stanzaNumW - 4f, yLyric)
                    cs.showText(stanzaNumTxt)
                    cs.endText()

                    for (sIdx in allTemps.indices) {
                        val x = notesStartX + sIdx * currentRowColWidth
                        val noteX = if (rowTuos.getOrNull(sIdx)?.sep0 in listOf("/", "|")) x + 3f else x

                        val filledSlots = mutableSetOf<Int>()
                        val isStandardLayout = customSpacings.all { it == 0 }

                        for (lineIdx in allTemps[sIdx].indices) {
                            val rawSyl = allTemps[sIdx][lineIdx]

                            // ── Première syllabe ──
                            if (lineIdx == 0) {
                                // The first syllable line is always drawn on the stanza baseline,
                                // whatever its prefix.
                                val (spacedSyl, offsetX) = spacedSyllable(rawSyl, allTemps, sIdx, lineIdx, currentRowColWidth, customFont, lyricFontSize)
                                val lyricX = noteX + offsetX
                                cs.beginText()
                                val font = lyricFont ?: customFont
                                cs.setFont(font, lyricFontSize)
                                cs.newLineAtOffset(lyricX, yLyric)
                                cs.showText(sanitize(spacedSyl))
                                cs.endText()
                                continue
                            }

                            // ── Lignes suivantes : préfixes de voix et texte normal ──
                            val prefixes = REGEX_PREFIX_DIGITS.findAll(rawSyl)
                                .map { it.groupValues[1].toInt() }
                                .toList()

                            // ── Intercepter le texte destiné à la ligne 1 ──
                            val rawSyl0 = allTemps[sIdx].getOrNull(0) ?: ""
                            val cleanSyl0 = cleanSyllable(rawSyl0)
                            val cleanSyl = cleanSyllable(rawSyl)

                            val syl0LyricsIsFree = !REGEX_HAS_LYRIC.containsMatchIn(cleanSyl0) || cleanSyl0.all { it in "-―—" }
                            val isStandardLayoutMode = customSpacings.all { it == 0 }

                            // Texte préfixé "1." alors que la ligne principale est libre
                            if (prefixes.contains(1) && isStandardLayoutMode && syl0LyricsIsFree) {
                                println("DEBUG: Force SYL1 sur ligne principale (Rouge) -> $cleanSyl")
                                val (spacedSyl, offsetX) = spacedSyllable(cleanSyl, allTemps, sIdx, lineIdx, currentRowColWidth, customFont, lyricFontSize)
                                val lyricX = noteX + offsetX

                                cs.saveGraphicsState()
                                cs.beginText()
                                val font = lyricFont ?: customFont
                                cs.setFont(font, lyricFontSize)
                                cs.setNonStrokingColor(Color.RED) // En rouge pour le débug
                                cs.newLineAtOffset(lyricX, yLyric)
                                cs.showText(sanitize(spacedSyl))
                                cs.endText()
                                cs.restoreGraphicsState()
                                continue // On passe à la ligne suivante
                            }

                            // With no extra voice lines, each additional syllable line stacks
                            // under the stanza baseline, extraSylLineH apart.
                            if (isStandardLayoutMode) {
                                val cleanSyl1 = cleanSyllable(rawSyl)
                                if (cleanSyl1.isNotBlank()) {
                                    val thisLineY = yLyric - lineIdx * extraSylLineH
                                    val (spacedSyl, offsetX) = spacedSyllable(cleanSyl1, allTemps, sIdx, lineIdx, currentRowColWidth, customFont, lyricFontSize)
                                    val lyricX = noteX + offsetX
                                    cs.beginText()
                                    val font = lyricFont ?: customFont
                                    cs.setFont(font, lyricFontSize)
                                    cs.setNonStrokingColor(Color.BLACK) // On remet en noir pour les strophes suivantes normales
                                    cs.newLineAtOffset(lyricX, thisLineY)
                                    cs.showText(sanitize(spacedSyl))
                                    cs.endText()
                                }
                                continue
                            }

                            val prefixes1 = REGEX_PREFIX_DIGITS.findAll(rawSyl)
                                .map { it.groupValues[1].toInt() }
                                .toList()

                            val cleanSyl1 = cleanSyllable(rawSyl)
                            val rawSyl01 = allTemps[sIdx].getOrNull(0) ?: ""
                            cleanSyllable(rawSyl01)
                            val hasActualText  = REGEX_HAS_LYRIC.containsMatchIn(cleanSyl1) && !cleanSyl1.all { it in "-―" }
                            val syl0EstVraimentVide2 = !REGEX_HAS_LYRIC.containsMatchIn(cleanSyl1) || cleanSyl1.all { it in "-―—" }
                            if (prefixes1.isNotEmpty() && hasActualText) {
                                for (voiceNum in prefixes1) {
                                    // On convertit le numéro (1, 2, 3, 4) en index (0, 1, 2, 3)
                                    val targetIdx = voiceNum - 1

                                    if (voiceNum == 1) {
                                        // Slot 0 : décalé de la strophe courante
                                        if (customSpacings[0] == 1 && 0 !in filledSlots) {
                                            // Only the soprano slot is shifted by the stanza
                                            // offset; the other voices use notesStartY unshifted.
                                            drawInOverrideSlot(cs, 0, cleanSyl1, sIdx, lineIdx, allTemps, noteX, currentRowColWidth, customFont, lyricFontSize, notesStartY - yLyricOffset, noteLineH, customSpacings)
                                            filledSlots.add(0)
                                        }
                                    } else {
                                        // Cas des autres voix
                                        if ((customSpacings.getOrNull(targetIdx) ?: 0) == 1 && targetIdx !in filledSlots) {
                                            drawInOverrideSlot(cs, targetIdx, cleanSyl1, sIdx, lineIdx, allTemps, noteX, currentRowColWidth, customFont, lyricFontSize, notesStartY, noteLineH, customSpacings)
                                            filledSlots.add(targetIdx)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    val isAllZeroSpacing = customSpacings.all { it == 0 }

                    // The lowest baseline counts only syllable lines with real text, so empty or
                    // dash-only lines do not lower the next row.
                    val maxExtraLines = if (isAllZeroSpacing) {
                        allTemps.maxOfOrNull { sylList ->
                            sylList.count { raw ->
                                val c = cleanSyllable(raw)
                                REGEX_HAS_LYRIC.containsMatchIn(c) && !c.all { it in "-―—" }
                            }.coerceAtLeast(1)
                        } ?: 1
                    } else {
                        1
                    }

                    val bottomOfCurrentStanza = yLyric - (maxExtraLines - 1) * extraSylLineH - 4f

                    if (bottomOfCurrentStanza < lowestYOfThisRow) {
                        lowestYOfThisRow = bottomOfCurrentStanza
                    }
                }
            } // Fin du forEachIndexed stanzasToShow

            // ── Mise à jour globale de l'axe Y pour la ligne suivante ──
            y = lowestYOfThisRow - interRowGap

        }

        // ── Bloc de bas ──
        val stanzasToShow2: List<Int> = when {
            maxSylsSize >= 2 -> listOf(1)       // SATB : une seule strophe, toujours
            nbStanza   >= 2 -> listOf(1, 2)    // 2 strophes s'affichent
            else            -> listOf(1)        // 1 seule strophe réelle
        }

        if (stanzasRemaining.isNotEmpty()) {
            val textFont  = lyricFont ?: customFont
            val textSize  = lyricFontSize
            val lineH     = lyricLineH
            val stanzaGapY = 12f

            // Espace supplémentaire avant le trait de séparation
            y -= 7f

            // Only the top of the end block is checked here. Each later row of stanzas checks its
            // own height.
            if (y < marginY) { cs.close(); cs = newPage(settings, doc, logoBytes, pageWidth, pageHeight); y = pageHeight - marginY }

            // Trait de séparation au-dessus des strophes restantes
            cs.setStrokingColor(0.5f, 0.5f, 0.5f)
            cs.setLineWidth(0.3f)
            cs.moveTo(marginX, y + 5f)
            cs.lineTo(marginX + usableWidth, y + 5f)
            cs.stroke()
            y -= 6f

            // ── Pré-calcul : meilleure disposition multi-colonnes ──
            val availH = y - marginY

            // These stanzas take their full text from the whole song, not from the row layout.
            val allStanzaRaw = stanzasRemaining.map { sz -> sz to buildStanzaText(tuoList, sz) }
            // maxNatW is not used in the column choice below.
            val maxNatW      = allStanzaRaw.maxOfOrNull { (_, n) -> naturalWidth(textFont, textSize, n) } ?: usableWidth / 2

            // Préférence : on teste 3, 2, 1 colonnes et on prend la première qui tient
            val (optimalCols, colW, innerW) = when (stanzasRemaining.size) {
                1 -> Triple(1, usableWidth, usableWidth - 10f)
                2 -> { val w = usableWidth / 2f; Triple(2, w, w - 10f) }
                else -> {
                    // Teste 3, 2 puis 1 colonnes
                    (1..3).reversed().firstNotNullOfOrNull { nCols ->
                        val cW     = usableWidth / nCols
                        val inW    = cW - 10f
                        val wrapped = allStanzaRaw.map { (sz, n) -> sz to n.flatMap { l -> wrapLine(textFont, textSize, l, inW) } }
                        val colHeights = FloatArray(nCols)
                        wrapped.forEachIndexed { idx, (_, wLines) ->
                            colHeights[idx % nCols] += stanzaHeight(lineH, stanzaGapY, wLines)
                        }
                        if (colHeights.all { it <= availH }) Triple(nCols, cW, inW) else null
                    } ?: Triple(3, usableWidth / 3f, usableWidth / 3f - 10f)  // fallback : 3 colonnes
                }
            }

            val stanzaWrapped = allStanzaRaw.map { (sz, n) -> sz to n.flatMap { l -> wrapLine(textFont, textSize, l, innerW) } }

            val rows = stanzaWrapped.chunked(optimalCols)
            var rowStartY = y

            for (rowItems in rows) {
                val rowH = rowItems.maxOfOrNull { (_, wLines) -> stanzaHeight(lineH, stanzaGapY, wLines) } ?: 0f
                // A whole row of stanza columns moves to a new page together. A single stanza
                // taller than a page is not split.
                if (rowStartY - rowH < marginY) {
                    cs.close(); cs = newPage(settings, doc, logoBytes, pageWidth, pageHeight)
                    rowStartY = pageHeight - marginY
                }
                rowItems.forEachIndexed { colIdx, (sz, wrappedLines) ->
                    val colX = marginX + colIdx * colW
                    var colY = rowStartY
                    cs.beginText(); cs.setFont(textFont, textSize * 0.9f); cs.newLineAtOffset(colX, colY); cs.showText("$sz."); cs.endText()
                    colY -= lineH
                    for (line in wrappedLines) {
                        cs.beginText(); cs.setFont(textFont, textSize); cs.newLineAtOffset(colX + 10f, colY); cs.showText(sanitize(line)); cs.endText()
                        colY -= lineH
                    }
                }
                // Rows advance by their tallest stanza plus the stanza gap.
                rowStartY -= rowH + stanzaGapY
            }
            y = rowStartY // MAJ y après les strophes restantes
        }

        cs.close()

        // The directory is created, but the PDF bytes are only returned, not written here.
        val outputDir = System.getProperty("user.home") + "/Documents"
        File(outputDir).mkdirs()

        // 1. Part de la hauteur utile restante et utilisée
        val totalUsableHeight = pageHeight - 2 * marginY
        // The share of page height left on the last page is computed from the final y and goes
        // into the file name.
        val remainingHeight   = (y - marginY).coerceAtLeast(0f)
        val percentageRemaining = (remainingHeight / totalUsableHeight) * 100f
        val percentageUsed      = 100f - percentageRemaining

        // 2. Formatage propre (ex: 6.61)
        val rStr = String.format("%.2f", percentageRemaining).replace(",", ".")
        val uStr = String.format("%.2f", percentageUsed).replace(",", ".")
        // Only spaces in the title are replaced; other characters stay in the file name.
        val fileName = "${songTitle.replace(" ", "_")}_R_${rStr}_U_${uStr}.pdf"

        // On sauvegarde le document dans un buffer mémoire ByteArrayOutputStream
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Saving must come before the buffer is read. The font is closed only after the document
        // is saved.
        doc.save(byteArrayOutputStream)
        doc.close()

        // On ferme la police vectorielle mémoire pour libérer la mémoire
        emmentalerTTF.close()

        // On retourne les octets générés et le nom du fichier
        byteArrayOutputStream.toByteArray() to fileName
    }
}
