package mg.dot.pelvoro.pdf

import java.awt.geom.GeneralPath
import java.awt.geom.PathIterator
import mg.dot.pelvoro.solfa.TimeUnitObject
import org.apache.fontbox.ttf.GlyphData
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.util.Matrix

private val REGEX_PREFIX_DIGITS = Regex("(\\d+)\\.")
private val REGEX_CLEAN = Regex("^(\\d+\\.)+")

private val REGEX_HAS_LYRIC = Regex("[a-zA-Z0-9]")

private val REGEX_CLEAN_GLOBAL = Regex("\\d+\\.")

/**
 * Normalise les tirets et espaces insécables, puis ne garde que les caractères imprimables.
 */
private fun sanitize(text: String): String =
    text
        .replace('\u2015', '—')
        .replace('—', '—')
        .replace('–', '—')
        .replace('―', '-')
        .replace('\u00A0', ' ')
        .trim()
        .filter { it.code in 0x20..0x7E || it.code > 0xA0 }

private fun textWidth(font: PDType0Font, fontSize: Float, text: String): Float {
    return try {
        font.getStringWidth(sanitize(text)) / 1000f * fontSize
    } catch (e: Exception) {
        // When width lookup fails, this estimates 0.6 of the font size per character of the
        // unsanitized text.
        fontSize * text.length * 0.6f
    }
}

private fun cleanSyllable(raw: String): String {
    // On remplace via une Regex simple qui cherche les motifs de chiffres suivis d'un point
    return raw.replace(REGEX_CLEAN_GLOBAL, "")
        .replace(Regex("\\s+"), " ") // Nettoie les doubles espaces créés par le remplacement
        .trim()
}

/** Vrai si le syllabe porte un seul préfixe numérique et que ce préfixe est "1" */
private fun prefixIsOnlyOne(rawSyl: String): Boolean {
    // "1." gives ["1"] and returns true; "1.2." gives ["1","2"] and returns false; text with no
    // prefix gives an empty list and returns false.
    val digits = REGEX_PREFIX_DIGITS.findAll(rawSyl)
        .map { it.groupValues[1] }
        .toList()
    // digits est maintenant une List<String>
    return digits.size == 1 && digits[0] == "1"
}

/**
 * Utilise le même measureNoteWidth que le dessin
 */
private fun bestColWidthPt(
    tuoList: List<TimeUnitObject>,
    font: PDType0Font, noteFontSize: Float,
    lyricFont: PDType0Font, lyricFontSize: Float,
): Float {
    var maxNoteW = 0f
    var maxLyrW = 0f
    for (tuo in tuoList) {
        for (line in tuo.noteAsMultiString().split("\n")) {
            val w = measureNoteWidth(font, noteFontSize, line)
            if (w > maxNoteW) maxNoteW = w
        }
        for (line in tuo.lyricsAsMultiString(1).split("\n")) {
            val trimmedLine = cleanSyllable(line)
            val x =
                measureNoteWidth(
                    font,
                    lyricFontSize * 0.85f,
                    trimmedLine
                ) // un peu plus petit que les notes
            if (x > maxLyrW) maxLyrW = x
        }
    }
    // Lyrics are measured with the note font at 0.85 of the lyric size and then scaled by 0.85
    // again, so their effective weight is about 0.72. With lyric size 10, a syllable counts as it
    // would at size ~7.2.
    val minRequiredByLyrics = maxLyrW * 0.85f // un peu plus petit que les notes
    val finalWidth = maxOf(maxNoteW, minRequiredByLyrics)
    return finalWidth
}

/**
 * Mesure la largeur réelle d'une ligne de note
 */
private fun measureNoteWidth(font: PDType0Font, fontSize: Float, text: String): Float {
    // An empty line has width 0, so it never widens the column.
    if (text.isEmpty()) return 0f

    // Cas avec '>' : séparer avtexte et apres
    // Format 1.> et 1>1 : avtexte = baseDivisor, apres = divisor
    if (text.contains(">")) {
        var totalW = 0f
        val parts = text.split(">")
        for (i in parts.indices) {
            println("i${i} [${parts[i]}]")
            if (parts[i].isEmpty()) continue
            val sanitizedPart = sanitize(parts[i])
            // Only the part after the first '>' is drawn at half size. Every non-empty part adds a
            // 0.5pt gap.
            val isExposant = i == 1
            val currentSize = if (isExposant) fontSize * 0.5f else fontSize
            totalW += textWidth(font, currentSize, sanitizedPart) + 0.5f
        }
        return totalW
    }
    // Cas sans '>' : mesurer caractère par caractère
    var curX = 0f
    for (c in text) {
        val sanitizedChar = sanitize(c.toString())
        val isSuperscript = c in setOf('¹', '²', '³', '⁴', '⁵')
        val isSubscript = c in setOf('₁', '₂', '₃', '₄', '₅')
        val isPunctuation = c in setOf('•', ',')
        // Exposants/indices = 60% taille
        val currentSize = if (isSuperscript || isSubscript) fontSize * 0.60f else fontSize
        // A character the font cannot encode counts as zero width.
        val charWidth = try {
            font.getStringWidth(sanitizedChar) / 1000f * currentSize
        } catch (e: Exception) {
            0f
        }
        // Superscript and subscript digits take only 30% of their reduced width, because they
        // overlap the preceding note.
        curX += if (isSuperscript || isSubscript) {
            charWidth * 0.3f  // Exposants/indices : décalage vertical seulement
        } else {
            // '•' and ',' get no 0.5pt gap after them.
            if (isPunctuation) charWidth else charWidth + 0.5f
        }
    }
    return curX
}

/**
 * Renvoie le syllabe à dessiner et son offset horizontal depuis x (en points PDF).
 * Aucun espacement : si le syllabe tient ou si le voisin suivant manque.
 */
private fun spacedSyllable(
    currentSyl: String,
    allTemps: List<List<String>>,
    sIdx: Int,
    lineIdx: Int,
    colWidthPt: Float,
    font: PDType0Font,
    fontSize: Float,
): Pair<String, Float> {
    val clean = sanitize(currentSyl)
    // A syllable that sanitizes to nothing is drawn as an empty string with no offset.
    if (clean.isEmpty()) return "" to 0f

    val currentW = textWidth(font, fontSize, clean)
    if (currentW <= colWidthPt) return clean to 0f  // ça tient

    // allTemps is indexed [syllable][line]. A missing neighbour counts as empty.
    val nextSyl: String = allTemps.getOrNull(sIdx + 1)?.getOrNull(lineIdx) ?: ""
    val prevSyl: String = if (sIdx > 0) allTemps.getOrNull(sIdx - 1)?.getOrNull(lineIdx) ?: "" else ""

    val nextEmpty = sanitize(nextSyl).isBlank()
    val prevEmpty = sanitize(prevSyl).isBlank()

    val freeSpacePt = colWidthPt - currentW
    // The next neighbour is checked before the previous one, so when both are empty the syllable
    // stays left.
    return when {
        nextEmpty -> clean to 0f  // reste à gauche
        prevEmpty -> clean to freeSpacePt                    // pousse à droite
        else -> clean to freeSpacePt / 2f               // centré
    }
}

/**
 * Dessine un glyphe depuis une police TrueType
 */
private fun drawEmmentalerGlyphByName(
    cs: PDPageContentStream,
    ttf: TrueTypeFont,
    glyphName: String,
    x: Float, y: Float, size: Float = 14f,
) {
    try {
        // S'assurer que la font est chargée
        ttf.glyph
        val glyphTable = ttf.glyph ?: return
        ttf.naming
        val postScript = ttf.postScript?.glyphNames ?: return
        val glyphOrder = postScript

        // Trouver le GID
        val gid = glyphOrder.indexOfFirst { it == glyphName }
        if (gid < 0) {
            println("⚠️ Glyphe '$glyphName' non trouvé dans la font")
            return
        }

        // Récupérer le GlyphData
        val glyphData: GlyphData = glyphTable.getGlyph(gid) ?: run {
            println("⚠️ GlyphData null pour GID=$gid ('$glyphName')")
            return
        }

        val path: GeneralPath = glyphData.path
        val scale = size / ttf.unitsPerEm.toFloat()

        cs.saveGraphicsState()
        // Scales glyph units to the requested size and negates y, so the outline is flipped
        // vertically while being placed at (x, y). With unitsPerEm 2048 and size 14, scale ≈
        // 0.00684.
        cs.transform(Matrix(scale, 0f, 0f, -scale, x, y))
        cs.setNonStrokingColor(0f, 0f, 0f)

        // Tracer le path
        val pi: PathIterator = path.getPathIterator(null)
        val coords = FloatArray(6)
        while (!pi.isDone) {
            when (pi.currentSegment(coords)) {
                PathIterator.SEG_MOVETO -> cs.moveTo(coords[0], coords[1])
                PathIterator.SEG_LINETO -> cs.lineTo(coords[0], coords[1])

                PathIterator.SEG_QUADTO -> {
                    val cpX = coords[0];
                    val cpY = coords[1]
                    val endX = coords[2];
                    val endY = coords[3]
                    // A quadratic segment is passed as a cubic whose two control points are both
                    // the quadratic control point.
                    cs.curveTo(cpX, cpY, cpX, cpY, endX, endY)
                }

                PathIterator.SEG_CUBICTO -> cs.curveTo(
                    coords[0], coords[1],
                    coords[2], coords[3],
                    coords[4], coords[5]
                )

                PathIterator.SEG_CLOSE -> cs.closePath()
            }
            pi.next()
        }

        cs.fill()
        cs.restoreGraphicsState()

    } catch (e: Exception) {
        println("⚠️ Erreur glyphe '$glyphName': ${e.message}")
    }
}

/**
 * Retourne l'indice de ligne virtuel pour une TUO, en ajoutant les espacements des lignes précédentes.
 */
fun getVirtualLineIndex(realLi: Int, spacings: List<Int>): Int {
    var sum = realLi
    // spacings must hold at least realLi entries. With realLi 2 and spacings [1, 0], the result is
    // 2 + 1 + 0 = 3.
    for (i in 0 until realLi) {
        sum += spacings[i]
    }
    return sum
}

/**
 * Dessine les hair pins (< > =) pour la TUO donnée
 * Les hair pins se dessinent uniquement sur une seule ligne, d'une colonne à l'autre
 */
private fun drawHairPinForTUO(
    cs: PDPageContentStream,
    tuo: TimeUnitObject,
    gridColumnCount: Int,
    colX: Float,
    colWidth: Float,
    markerY: Float,  // Voix N (ligne centrale, juste au-dessous des notes)
    noteLineH: Float,  // Hauteur d'une ligne de note
) {
    val hairPinSymbol = tuo.hasHairPin() ?: return
    // Commencer une nouvelle hair pin (avec blockNum correct)
    if (hairPinSymbol != '=' && TimeUnitObject.lastHairPinSymbol == null) {
        TimeUnitObject.startHairPin(hairPinSymbol, tuo.numBlock)
        return
    }
    // Terminer la hair pin et la dessiner
    if (hairPinSymbol == '=' && TimeUnitObject.lastHairPinSymbol != null) {
        val start = TimeUnitObject.lastHairPinStart
        val symbol = TimeUnitObject.lastHairPinSymbol!!
        // Les hair pins se dessinent uniquement sur une seule ligne
        // Vérifier si la hair pin est sur une seule ligne
        val lineStart = (start - 1) / gridColumnCount
        val lineEnd = (tuo.numBlock - 1) / gridColumnCount
        // A hairpin that crosses rows is dropped, but the state is still cleared so the next one
        // can start.
        if (lineStart != lineEnd) {
            // La hair pin s'étend sur plusieurs lignes -> on ne la dessine pas
            TimeUnitObject.endHairPin()
            return
        }
        // La hair pin est sur une seule ligne -> on la dessine
        // Calculer les positions X
        val colsDelta = (tuo.numBlock - start).toFloat()
        val xStart =
            if (symbol == '>') colX - colWidth * colsDelta
            else colX + colWidth / 2f
        val xEnd =
            if (symbol == '>') colX + colWidth / 2f
            else colX - colWidth * colsDelta
        // Position verticale
        val lineMid = markerY + noteLineH * 0.4f
        // Épaisseur du symbole (1.0pt, linéaire)
        val lineThickness = 1.0f
        // Bras supérieur du symbole (à partir de l'axe central)
        val armLength = noteLineH * 0.6f
        // Bras inférieur du symbole
        val markLen = noteLineH * 0.4f
        cs.setStrokingColor(0.2f, 0.2f, 0.2f)
        cs.setLineWidth(lineThickness)
        // Dessiner les deux bras (depuis xStart, en se rejoignant à xEnd)
        cs.moveTo(xStart, lineMid + armLength)
        cs.lineTo(xEnd, lineMid)
        cs.stroke()
        cs.moveTo(xStart, lineMid - markLen)
        cs.lineTo(xEnd, lineMid)
        cs.stroke()
        TimeUnitObject.endHairPin()

    }
}


/**
 * Dessine les soulignements (underlines) depuis les annotations
 * Lit directement l'underlineSpec de chaque annotation
 */
private fun drawTUOUnderlines(
    cs: PDPageContentStream,
    tuo: TimeUnitObject,
    font: PDType0Font,
    fontSize: Float,
    colX: Float,
    y: Float,
    noteLineH: Float,
    colWidth: Float,
    customSpacing: List<Int>  // Passé depuis l'appelant
) {
    val multiLineText = tuo.noteAsMultiString()
    val noteLines = multiLineText.split("\n")
    val separatorLength = if (tuo.sep0 in listOf(":", "!")) 1 else 0
    val leftMarginUnderline = when (tuo.sep0) {
        "!" -> 4f  // 4pt de marge (omitSepFirst)
        "/" -> 4f  // 4pt de marge (omitSepFirst)
        ":" -> 3f  // 3pt de marge (beginUnderline)
        "|" -> 4f  // 4pt de marge (groupe)
        else -> 0f
    }
    for (ta in tuo.annotations()) {
        val voiceLineIndex = ta.voiceNumber - 1
        val vLi = getVirtualLineIndex(voiceLineIndex, customSpacing)
        // Each voice line sits noteLineH lower, after the extra spacing for earlier lines is
        // added, and the underline is 3pt below that.
        val underlineY = y - vLi * noteLineH - 3f
        val lineText = noteLines.getOrNull(voiceLineIndex) ?: continue

        // Parcourir les specs de soulignement
        for (us in ta.underlineSpec) {
            // A value of -1 in us.x means the underline starts at the column edge. Otherwise it
            // starts after the first us.x characters are measured.
            var xStart = if (us.x > -1) {
                val substring = lineText.take(us.x)
                colX + measureNoteWidth(font, fontSize, substring)
            } else {
                colX
            }
            if (us.isNewParen) xStart += leftMarginUnderline
            val xEnd = if (us.y > -1) {
                // The end is taken just past the character at us.y, plus one more character for a
                // ':' or '!' separator, and is capped at the line length.
                val endIdx = minOf(us.y + separatorLength + 1, lineText.length)
                colX + measureNoteWidth(font, fontSize, lineText.take(endIdx))
            } else {
                colX + colWidth // Fin de colonne
            }

            // Dessiner si xEnd > xStart
            if (xEnd > xStart) {
                cs.setStrokingColor(0.3f, 0.3f, 0.3f)
                cs.setLineWidth(0.9f)
                cs.moveTo(xStart, underlineY)
                cs.lineTo(xEnd, underlineY)
                cs.stroke()
            }
        }
    }
}
