package mg.dot.pelvoro.pdf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.GridTUOData
import java.awt.geom.GeneralPath
import java.awt.geom.PathIterator
import mg.dot.pelvoro.solfa.TimeUnitObject
import org.apache.fontbox.ttf.GlyphData
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.util.Matrix
import java.awt.Color
import kotlinx.coroutines.CoroutineScope
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import pelvoro.composeapp.generated.resources.Res
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import org.apache.fontbox.ttf.TTFParser
import org.apache.pdfbox.io.RandomAccessReadBuffer
import kotlinx.coroutines.launch
import org.apache.pdfbox.pdmodel.PDPage

suspend fun exportPdf(
    gridData: GridTUOData,
    songTitle: String,
    measure: String,
    stanza: Int,
    nbStanza:Int,
    songKey: String,
    songAut: String,
    songComp: String,
    songRythm: String,
    settings: PrintSettings,
    fileRepository: FileRepository
) {
    // The PDF is fully built before the save dialog opens, so cancelling still costs the rendering
    // work.
    val (pdfBytes, computedFileName) = generatePdfToBytes(
        gridData, songTitle, measure, stanza,nbStanza,songKey, songAut, songComp,songRythm, settings
    )

    // The save-path picker runs on the main dispatcher because it opens a dialog.
    val chosenPath = withContext(Dispatchers.Main) {
        fileRepository.pickSavePath(computedFileName, "Exporter en PDF")
    }

    // A null path means the user cancelled, so nothing is written.
    if (chosenPath != null) {
        fileRepository.saveLocalFile(chosenPath, pdfBytes)
    }
}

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
    return maxOf(maxNoteW, minRequiredByLyrics)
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
            // Only the part after the first '>' is drawn at 70% size. Every non-empty part adds a
            // 0.5pt gap.
            val isExposant = i == 1
            val currentSize = if (isExposant) fontSize * 0.7f else fontSize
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
        var curX = 0f
        var curY = 0f
        var startX = 0f
        var startY = 0f
        while (!pi.isDone) {
            when (pi.currentSegment(coords)) {
                PathIterator.SEG_MOVETO -> {
                    cs.moveTo(coords[0], coords[1])
                    curX = coords[0]; curY = coords[1]
                    startX = curX; startY = curY
                }
                PathIterator.SEG_LINETO -> {
                    cs.lineTo(coords[0], coords[1])
                    curX = coords[0]; curY = coords[1]
                }

                PathIterator.SEG_QUADTO -> {
                    val cpX = coords[0];
                    val cpY = coords[1]
                    val endX = coords[2];
                    val endY = coords[3]
                    // A quadratic segment is passed as the equivalent cubic, whose control points
                    // lie two thirds of the way from each end point toward the quadratic one.
                    cs.curveTo(
                        curX + 2f / 3f * (cpX - curX), curY + 2f / 3f * (cpY - curY),
                        endX + 2f / 3f * (cpX - endX), endY + 2f / 3f * (cpY - endY),
                        endX, endY
                    )
                    curX = endX; curY = endY
                }

                PathIterator.SEG_CUBICTO -> {
                    cs.curveTo(
                        coords[0], coords[1],
                        coords[2], coords[3],
                        coords[4], coords[5]
                    )
                    curX = coords[4]; curY = coords[5]
                }

                PathIterator.SEG_CLOSE -> {
                    cs.closePath()
                    curX = startX; curY = startY
                }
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
    colIdx: Int,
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
        // Vérifier si la hair pin est sur une seule ligne (son début n'est pas avant la 1re colonne)
        // A hairpin that crosses rows is dropped, but the state is still cleared so the next one
        // can start.
        if (tuo.numBlock - start > colIdx) {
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

fun rememberPdfExportAction(
    scope                    : CoroutineScope,
    fileRepository           : FileRepository,
    gridData                 : GridTUOData,
    songTitle                : String,
    measure                  : String,
    stanza                   : Int,
    nbStanza                 : Int,
    songKey                  : String,
    songAut                  : String,
    songComp                 : String,
    songRythm                : String,
): (PrintSettings) -> Unit {
    return { settings ->
        exportWithSettings(
            scope,
            gridData,
            songTitle,
            measure,
            stanza,
            nbStanza,
            songKey,
            songAut,
            songComp,
            songRythm,
            fileRepository,
            settings
        )
    }
}

private fun drawNoteWithModulation(
    cs       : PDPageContentStream,
    font     : PDType0Font,
    fontSize : Float,
    text     : String,
    x        : Float,
    y        : Float
) {
    // Text without '>' yields a single part drawn at full size.
    val parts = text.split(">")
    var currentX = x

    parts.forEachIndexed { index, part ->
        if (part.isEmpty()) return@forEachIndexed

        // ✅ Normalisation ciblée : Quart, Demi et Entier → tiret simple
        val sanitizedPart = part
            .replace('―', '-')
            .replace('—', '-')
            .replace('–', '-')

        // Only the part right after the first '>' is raised and shrunk; any later parts are drawn
        // at normal size on the baseline. Example: "d>r" draws "r" at 70% size, 45% of fontSize
        // higher.
        val isExposant   = (index == 1)
        val currentSize  = if (isExposant) fontSize * 0.7f         else fontSize
        val currentY     = if (isExposant) y + (fontSize * 0.45f)  else y

        // Dessine le morceau de texte avec l'offset calculé
        cs.beginText()
        cs.setTextMatrix(Matrix.getTranslateInstance(currentX, currentY))
        cs.setFont(font, currentSize)
        cs.showText(sanitizedPart)
        cs.endText()

        val stringWidth = textWidth(font, currentSize, sanitizedPart)

        // Ajoute une petite marge (0.5f) après chaque morceau
        currentX += stringWidth + 0.5f
    }
}

// ─── Dessin des notes Solfa ──────────────────────────────────────────────────
// ✅ Dessine une note solfa : '•' et ',' dans boldFont (si fournie), reste dans font
private fun drawNoteWithSubscript(
    cs        : PDPageContentStream,
    font      : PDType0Font,
    boldFont  : PDType0Font?,
    fontSize  : Float,
    text      : String,
    x         : Float,
    y         : Float
) {
    var curX = x
    val superscriptOffset = fontSize * 0.35f
    val subscriptOffset   = fontSize * 0.20f

    for (charAt in text) {
        val c = charAt.toString()
        val safeC = sanitize(c)

        // The sets are rebuilt for every character; only these five digits count as shifted.
        val supSet = setOf('¹', '²', '³', '⁴', '⁵')
        val isSup = charAt in supSet
        val subSet = setOf('₁', '₂', '₃', '₄', '₅')
        val isSub = charAt in subSet
        val isSpecial = charAt == '•' || charAt == ','

        // ✅ Choix de la police pour CE caractère seulement
        val punctuations = setOf('•', ',')
        val isPunctuation = charAt in punctuations
        val activeFont = if (isSpecial && boldFont != null) boldFont else font

        val currentSize = if (isSup || isSub) fontSize * 0.60f else fontSize
        val currentY    = when {
            isSup -> y + superscriptOffset
            isSub -> y - subscriptOffset
            else  -> y
        }

        cs.beginText()
        cs.setFont(activeFont, currentSize)
        if (isSup || isSub) {
            // Small digits are pulled back by 20% of their own size to tuck against the previous
            // character.
            cs.newLineAtOffset(curX - currentSize * 0.2f, currentY)
        } else {
            cs.newLineAtOffset(curX, currentY)
        }
        cs.showText(safeC)
        cs.endText()

        // Width is always measured with the regular font, even when the character was drawn in
        // boldFont, so bold dots and commas advance by the regular glyph width.
        val charWidth = font.getStringWidth(safeC) / 1000f * currentSize
        // Superscripts and subscripts advance only 30% of their width so they sit over or under
        // the preceding note; punctuation gets no extra 0.5 gap. Example: a 10pt glyph 500 units
        // wide gives 5pt, or 0.9pt when at 60% size.
        curX += if (isSup || isSub) charWidth * 0.3f else
            if (isPunctuation) charWidth else charWidth + 0.5f
    }
}
// ─── En-tête ──────────────────────────────────────────────────────────────────
private fun drawHeader(
    cs            : PDPageContentStream,
    noteFont      : PDType0Font,
    lyricFont     : PDType0Font?,
    bolderFont    : PDType0Font?,
    emmentalerfFont: PDType0Font?,
    pageWidth     : Float,
    pageHeight    : Float,
    marginX       : Float,
    marginY       : Float,
    usableWidth   : Float,
    songTitle     : String,
    songAuthor    : String,
    songRhythm    : String,
    songComposer  : String,
    songKey       : String,
    measure       : String,
    stanza        : Int,
    nbStanza      : Int
) {
    // Largeur d'un texte assaini dans la police et la taille données
    fun tw(f: PDType0Font, sz: Float, t: String): Float =
        f.getStringWidth(sanitize(t)) / 1000f * sz

    // Every optional font falls back to noteFont, so the header draws even when none is loaded.
    val titleFont   = lyricFont  ?: noteFont
    val normalFont  = lyricFont  ?: noteFont
    val smallFont   = noteFont
    val emmentalerFont = emmentalerfFont ?: noteFont
    val boldFont    = bolderFont ?: noteFont

    val titleY = pageHeight - marginY - 5f
    val line2Y = pageHeight - marginY - 21f
    val line3Y = pageHeight - marginY - 33f
    val sepY   = line3Y - 5f

    // ── Titre centré ──────────────────────────────────────────────────────────
    val titleSize = 15f
    // The title is centred within the margins; a title wider than usableWidth gets a start left of
    // marginX.
    titleFont.let { f ->
        val titleW = tw(f, titleSize, songTitle)
        cs.beginText(); cs.setFont(f, titleSize)
        cs.newLineAtOffset(marginX + (usableWidth - titleW) / 2f, titleY)
        cs.showText(sanitize(songTitle)); cs.endText()
    }

    // ── Auteur à gauche ───────────────────────────────────────────────────────
    val sz2 = 9f
    cs.beginText(); cs.setFont(normalFont, sz2)
    cs.newLineAtOffset(marginX, line2Y)
    cs.showText(sanitize(songAuthor)); cs.endText()

    // ── Compositeur à droite ──────────────────────────────────────────────────
    val composerW = tw(normalFont, sz2, songComposer)
    cs.beginText(); cs.setFont(normalFont, sz2)
    // Right-aligned by subtracting the measured width from the right margin.
    cs.newLineAtOffset(marginX + usableWidth - composerW, line2Y)
    cs.showText(sanitize(songComposer)); cs.endText()

    // ── Ligne 3 : Dô dia + mesure à gauche, rythme au centre ─────────────────
    val sz3 = 10f

    // ── Dô dia : label fixe + valeur variable + mesure ────────────────────────
    val keyTxt = "Dô dia "
    cs.beginText(); cs.setFont(smallFont, sz3)
    cs.newLineAtOffset(marginX, line3Y)
    cs.showText(keyTxt); cs.endText()

    val keyW = tw(smallFont, sz3, keyTxt)
    val keyTxt2 = sanitize(songKey)
    cs.beginText(); cs.setFont(boldFont, sz3+2); cs.newLineAtOffset(marginX + keyW + 3f, line3Y)
    cs.showText(keyTxt2); cs.endText()

    // ── Affichage dynamique de la mesure Emmentaler ───────────────────────────
    val keyW_2 = tw(boldFont, sz3, keyTxt + keyTxt2) + 10f

    // ✅ On agrandit les chiffres de la mesure
    val sz32 = 14f

    // ✅ Découpage du texte de la mesure (ex: "3/4 Binoana")
    val splitMeaRgx = Regex("(\\d+/\\d+)(?:\\s+(.*))?")
    var timeSignature = ""
    var titleSignature = ""
    // If measure has no "digits/digits" form, both stay empty: no signature is drawn, and the
    // label after it is empty.
    splitMeaRgx.find(measure)?.let{ value ->
        timeSignature = value.groupValues[1] // "3/4"
        // The second group is optional; when it does not match, groupValues holds an empty string,
        // not null.
        titleSignature = value.groupValues[2] // "Binoana"
    }

    // The signature starts after the key text measured in boldFont at sz3, although the key value
    // was drawn at sz3+2, plus 10 before and another 10 at each glyph.
    var ksW = keyW_2

    for (c in timeSignature.toCharArray()) {
        cs.beginText()
        // The slash is drawn in the text font, and the digits in the Emmentaler font, which may
        // fall back to noteFont.
        if (c == '/') {
            cs.setFont(normalFont, sz32)
            cs.newLineAtOffset(marginX + ksW + 10F, line3Y)
            ksW += tw(normalFont, sz32, c.toString())
        } else {
            cs.setFont(emmentalerFont, sz32)
            cs.newLineAtOffset(marginX + ksW + 10F, line3Y)
            ksW += tw(emmentalerFont, sz32, c.toString())
        }

        cs.showText(c.toString())
        cs.endText()
    }

    // ✅ Dessiner le titre de la mesure, s'il y en a un (ex: Binoana)
    cs.beginText(); cs.setFont(smallFont, sz3); cs.newLineAtOffset(marginX + ksW + 15f, line3Y)
    cs.showText(titleSignature)
    cs.endText()

    // ── Rythme centré ─────────────────────────────────────────────────────────
    val rythmW = tw(normalFont, sz2, sanitize(songRhythm))
    cs.beginText(); cs.setFont(normalFont, sz2)
    cs.newLineAtOffset(marginX + (usableWidth - rythmW) / 2f, line3Y)
    cs.showText(sanitize(songRhythm)); cs.endText()

    // ── Ligne de séparation grise ─────────────────────────────────────────────
    cs.setStrokingColor(0.6f, 0.6f, 0.6f)
    cs.setLineWidth(0.4f)
    cs.moveTo(marginX, sepY); cs.lineTo(marginX + usableWidth, sepY); cs.stroke()
}

// ─── Logo fantôme en bas de page ──────────────────────────────────────────────
fun drawWatermark(
    doc: PDDocument,
    cs: PDPageContentStream,
    logoBytes: ByteArray,
    pageWidth: Float, // Largeur totale de la feuille
    pageHeight: Float // Hauteur totale de la feuille
) {
    // Any failure, such as unreadable bytes, only prints a message, and the page is still produced
    // without the logo.
    try {
        // Charge le logo à partir des octets fournis
        val pdImage = PDImageXObject.createFromByteArray(doc, logoBytes, "logo_footer")

        // === PARAMÈTRES DE RÉGLAGE (Modifiables) ===

        // 1. Taille souhaitée du logo en points PDF (1 point = 1/72 pouce)
        val imageWidth = 100f

        // Pour garder les proportions, la hauteur suit le même ratio que l'image d'origine
        val imageHeight = imageWidth * (pdImage.height.toFloat() / pdImage.width.toFloat())

        // 2. Marge basse minimale
        val minSafeBottomMargin = 40f

        // 3. Centrage horizontal : (Largeur Page - Largeur Image) / 2
        val xOffset = (pageWidth - imageWidth) / 2f

        // 4. Positionnement vertical : On laisse au moins 'minSafeBottomMargin' du bas de la feuille
        val yOffset =  minSafeBottomMargin

        // === 5. CRÉATION DE L'EFFET "FANTÔME" TRANSPARENT ===
        cs.saveGraphicsState()

        // Only the fill alpha is set; the image is drawn as a fill, so it comes out at 15%
        // opacity.
        val gState = PDExtendedGraphicsState()
        val opacityLevel = 0.15f // ✅ Transparence à 15% (très léger, en filigrane)
        gState.nonStrokingAlphaConstant = opacityLevel // Rend le logo transparent
        cs.setGraphicsStateParameters(gState)

        // === 6. DESSIN ===
        cs.drawImage(pdImage, xOffset, yOffset, imageWidth, imageHeight)

        // 7. Rétablir l'opacité pour ne pas écraser le reste des partitions
        cs.restoreGraphicsState()
    } catch (e: Exception) {
        println("⚠️ Erreur lors du chargement du logo du bas de page : ${e.message}")
    }
}

// ─── Dessin des marqueurs vocaux (Noms des parties) ───────────────────────────
/**
 * Parcourt les 10 premiers TUO pour extraire la première étiquette
 * non vide trouvée pour chaque partie vocale, triées par numéro de partie.
 */
private fun collectVoiceLabelMap(
    tuoList: List<TimeUnitObject>
): Map<Int, String> {
    val aggregatedMarkers = mutableMapOf<Int, String>()

    // On balaie au plus les 10 premiers TUO
    tuoList.take(10).forEach { tuo ->
        tuo.voiceMarkers.forEach { (voiceNum, rawLabel) ->
            if (rawLabel.isNotBlank() && !aggregatedMarkers.containsKey(voiceNum)) {
                // The first non-blank label per voice wins; later ones in the first ten TUOs are
                // ignored.
                aggregatedMarkers[voiceNum] = rawLabel.trim()
            }
        }
    }
    // Sorted by voice number so that callers walk parts in order.
    return aggregatedMarkers.toSortedMap()
}

/**
 * Calcule la largeur de la colonne gauche en fonction de la
 * longueur de texte réelle des étiquettes présentes (avec prise en compte des espaces).
 */
private fun computeVoiceLabelColumnWidth(
    voiceLabelMap: Map<Int, String>,
    italicFont: PDType0Font,
    labelFontSize: Float,
    satbBlockWidth: Float
): Float {
    // No labels means no column at all, rather than the 65 floor.
    if (voiceLabelMap.isEmpty()) return 0f

    var maxRequiredWidth = 0f
    voiceLabelMap.values.forEach { rawLabel ->
        val clean = rawLabel.trim()
        if (clean.isNotEmpty()) {
            // ✅ On compte les mots pour ajouter les espaces entre eux à la largeur
            val spaceCount = clean.split("\\s+".toRegex()).count { it.isNotEmpty() }
            val measuredTextW = textWidth(italicFont, labelFontSize, clean)

            // On ajoute environ 35% de la taille de police pour chaque espace entre les mots
            val wordSpacingAllowance = (spaceCount - 1).coerceAtLeast(0) * (labelFontSize * 0.35f)

            // Example: 40pt text with three words at 8pt size gives 40 + 2*2.8 + 8 = 53.6.
            val totalNeeded = measuredTextW + wordSpacingAllowance + 8f // +8f de marge de respiration
            if (totalNeeded > maxRequiredWidth) maxRequiredWidth = totalNeeded
        }
    }

    // On se cale sur la largeur maximale mesurée, avec un plancher de 65F de sécurité.
    return (maxRequiredWidth + satbBlockWidth).coerceAtLeast(65f)
}

/**
 * Trace les étiquettes textuelles des parties vocales
 * en face de chaque ligne de voix.
 */
private fun drawVoiceLabels(
    cs               : PDPageContentStream,
    voiceLabelMap    : Map<Int, String>,
    italicFont       : PDType0Font,
    labelFontSize    : Float,
    startX           : Float,
    notesStartY      : Float,
    noteLineH        : Float,
    customSpacing: List<Int>
) {
    if (voiceLabelMap.isEmpty()) return

    // On détermine dynamiquement le plus haut numéro de partie présent, au moins 4
    val maxVoiceNum = (voiceLabelMap.keys.maxOrNull() ?: 4).coerceAtLeast(4)

    // On dessine de la première partie (1) jusqu'à la dernière trouvée
    for (voiceNum in 1..maxVoiceNum) {
        // Parts with no label still get an empty text run, so every line up to maxVoiceNum is
        // walked; at least four lines are always visited.
        val labelText = voiceLabelMap[voiceNum]?.trim() ?: ""

        // Calcul dynamique de la position verticale de la ligne
        val voiceLineIndex = voiceNum - 1
        // Lines are placed by virtual index, so custom spacing between voices shifts the labels
        // with the notes instead of stacking them at a fixed pitch.
        val vLi = getVirtualLineIndex(voiceLineIndex, customSpacing)
        val labelY = notesStartY - (vLi * noteLineH)

        // Colour is set inside a saved graphics state so the grey does not leak into the notes
        // drawn afterwards.
        cs.saveGraphicsState()
        cs.beginText()
        cs.setFont(italicFont, labelFontSize)
        cs.setNonStrokingColor(Color(80, 80, 80)) // Gris doux
        cs.newLineAtOffset(startX, labelY)
        // ✅ On assainit le texte avant de l'imprimer
        cs.showText(sanitize(labelText))
        cs.endText()
        cs.restoreGraphicsState()
    }
}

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
            // Nombre de strophes comptées sous la ligne courante : au moins les strophes affichées
            val nbStanzasToShow = maxOf(stanzasToShow.size, if (maxSylsSize >= 2) 1 else if (nbStanza >= 2) 2 else 1)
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
                    drawHairPinForTUO(cs, tuo, colIdx, x, currentRowColWidth, y, noteLineH)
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
            for ((li, label) in voiceLabels.take(maxNoteLines - 1).withIndex()) {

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
                                val (spacedSyl, offsetX) = spacedSyllable(rawSyl, allTemps, sIdx, lineIdx, currentRowColWidth, lyricFont, lyricFontSize)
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
                                val (spacedSyl, offsetX) = spacedSyllable(cleanSyl, allTemps, sIdx, lineIdx, currentRowColWidth, lyricFont, lyricFontSize)
                                val lyricX = noteX + offsetX

                                cs.saveGraphicsState()
                                cs.beginText()
                                val font = lyricFont ?: customFont
                                cs.setFont(font, lyricFontSize)
                                cs.setNonStrokingColor(Color.BLACK)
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
                                    val (spacedSyl, offsetX) = spacedSyllable(cleanSyl1, allTemps, sIdx, lineIdx, currentRowColWidth, lyricFont, lyricFontSize)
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

private fun exportWithSettings(
    scope: CoroutineScope,
    gridData: GridTUOData,
    songTitle: String,
    measure: String,
    stanza: Int,
    nbStanza: Int,
    songKey: String,
    songAut: String,
    songComp: String,
    songRythm: String,
    fileRepository: FileRepository,
    settings: PrintSettings
) {
    // Runs the export on the IO dispatcher so file and PDF work stays off the calling thread; this
    // function returns before the export finishes.
    scope.launch(Dispatchers.IO) {
        exportPdf(gridData, songTitle, measure, stanza, nbStanza,
            songKey, songAut, songComp, songRythm, settings, fileRepository)
    }
}

// ── Helpers ──────────────────────────────────────────────────────────────────

private fun drawHeaderTextWidth(font: PDType0Font, fontSize: Float, text: String): Float {
    // Width in points is glyph units over 1000 times the font size; a 2000-unit string at size 12
    // gives 24. Any failure to measure yields 0, so callers must tolerate a zero width.
    return try { font.getStringWidth(sanitize(text)) / 1000f * fontSize } catch (_: Exception) { 0f }
}

private fun newPage(
    settings: PrintSettings,
    doc: PDDocument,
    logoBytes: ByteArray,
    pageWidth: Float,
    pageHeight: Float
): PDPageContentStream {
    val page = PDPage(settings.pdRectangle)
    doc.addPage(page)
    // The caller owns the returned stream and must close it before the document is saved.
    val cs = PDPageContentStream(doc, page)
    // The watermark is drawn first on each new page so later content is painted over it.
    drawWatermark(doc, cs, logoBytes, pageWidth, pageHeight)
    return cs
}

private fun drawCurlyBrace(cs: PDPageContentStream, x: Float, top: Float, bottom: Float) {
    val h = top - bottom
    // Brace width follows height at 12 percent but stays between 8 and 22 points, so short braces
    // remain visible and tall ones do not grow too wide; h = 100 gives 12, h = 300 gives 22.
    val bw = (h * 0.12f).coerceIn(8f, 22f)

    // The transform and fill colour are confined to this save/restore pair, so later drawing on
    // the page keeps its own coordinates and colour.
    cs.saveGraphicsState()
    // Maps the brace path, drawn in a 10 x 90 unit box, onto the target span: x is scaled so 10
    // units become bw, y is flipped and scaled so 90 units become h, and the origin sits at (x -
    // bw, top), putting the brace just left of x. For h = 90, bw = 10.8 and each path unit on y is
    // one point downward.
    cs.transform(Matrix(bw / 10f, 0f, 0f, -(h / 90f), x - bw, top))
    cs.setNonStrokingColor(0f, 0f, 0f)
    cs.moveTo(2.5255237f, 42.511265f)
    cs.curveTo(2.9018235f, 41.5437f, 2.9183989f, 40.479267f, 2.9295802f, 39.441166f)
    cs.curveTo(3.0257633f, 30.51126f, 3.0823958f, 21.580072f, 2.947325f, 12.650669f)
    cs.curveTo(2.9231887f, 11.055039f, 2.8933167f, 9.452331f, 3.1035397f, 7.8704257f)
    cs.curveTo(3.313763f, 6.288521f, 3.7758162f, 4.715018f, 4.6625943f, 3.3882766f)
    cs.curveTo(5.868095f, 1.5846823f, 7.854873f, 0.32344154f, 10.0f, 0.0f)
    cs.curveTo(9.165183f, 0.7772234f, 8.480271f, 1.7148792f, 7.9937844f, 2.746541f)
    cs.curveTo(6.9576583f, 4.94379f, 6.8533306f, 7.4514513f, 6.823552f, 9.880561f)
    cs.curveTo(6.7206707f, 18.272858f, 7.290509f, 26.672178f, 6.882391f, 35.055176f)
    cs.curveTo(6.816772f, 36.403034f, 6.7250314f, 37.755886f, 6.434321f, 39.073654f)
    cs.curveTo(6.14361f, 40.39142f, 5.64548f, 41.680733f, 4.8313656f, 42.756947f)
    cs.curveTo(4.0971437f, 43.72755f, 3.1128447f, 44.507324f, 2.0f, 45.0f)
    cs.curveTo(3.2050793f, 45.603992f, 4.255517f, 46.513477f, 5.0257354f, 47.619724f)
    cs.curveTo(5.9928966f, 49.008694f, 6.5043974f, 50.67312f, 6.7431545f, 52.34866f)
    cs.curveTo(6.9819117f, 54.0242f, 6.9612617f, 55.724438f, 6.9478474f, 57.416847f)
    cs.curveTo(6.882049f, 65.71809f, 7.001842f, 74.02017f, 6.90724f, 82.32113f)
    cs.curveTo(6.8879886f, 84.00481f, 6.87146f, 85.74967f, 7.592983f, 87.28971f)
    cs.curveTo(8.052841f, 88.42214f, 8.92425f, 89.38702f, 10.0f, 90.0f)
    cs.curveTo(8.181355f, 89.70256f, 6.482025f, 88.72535f, 5.3102117f, 87.3031f)
    cs.curveTo(4.22591f, 85.98707f, 3.606374f, 84.337654f, 3.2912748f, 82.661835f)
    cs.curveTo(2.9761758f, 80.986015f, 2.9488583f, 79.270935f, 2.935984f, 77.5658f)
    cs.curveTo(2.869984f, 68.82451f, 3.158252f, 60.082203f, 3.0067425f, 51.341976f)
    cs.curveTo(2.9840763f, 50.03442f, 2.9431715f, 48.687653f, 2.4144108f, 47.491566f)
    cs.curveTo(1.9369295f, 46.411476f, 1.0645415f, 45.51121f, 0.0f, 45.0f)
    cs.curveTo(1.1412417f, 44.575325f, 2.084149f, 43.646152f, 2.5255237f, 42.511265f)
    cs.closePath()
    cs.fill()
    cs.restoreGraphicsState()
}

private fun drawFermata(
    cs: PDPageContentStream,
    x: Float,
    y: Float,
    width: Float = 10f,
    height: Float = 12f
) {
    cs.setStrokingColor(0f, 0f, 0f)
    cs.setNonStrokingColor(0f, 0f, 0f)

    val circleRadius = width * 0.22f
    val circleX = x + width / 2
    val circleY = y + height * 0.25f

    // Cercle rempli (point d'orgue)
    val k = 0.5522848f
    val rx = circleRadius
    val ry = circleRadius
    cs.moveTo(circleX + rx, circleY)
    cs.curveTo(circleX + rx, circleY + ry * k, circleX + rx * k, circleY + ry, circleX, circleY + ry)
    cs.curveTo(circleX - rx * k, circleY + ry, circleX - rx, circleY + ry * k, circleX - rx, circleY)
    cs.curveTo(circleX - rx, circleY - ry * k, circleX - rx * k, circleY - ry, circleX, circleY - ry)
    cs.curveTo(circleX + rx * k, circleY - ry, circleX + rx, circleY - ry * k, circleX + rx, circleY)
    cs.fill()

    // Arc supérieur
    cs.setLineWidth(1.5f)
    val arcStartX = x + width * 0.2f
    val arcStartY = y + height * 0.55f
    val arcPeakX = x + width / 2
    val arcPeakY = y + height * 0.85f
    val arcEndX = x + width * 0.8f
    val arcEndY = y + height * 0.55f

    cs.moveTo(arcStartX, arcStartY)
    cs.curveTo(arcStartX + width * 0.15f, arcPeakY,
               arcPeakX - width * 0.15f, arcPeakY,
               arcPeakX, arcPeakY)
    cs.curveTo(arcPeakX + width * 0.15f, arcPeakY,
               arcEndX - width * 0.15f, arcStartY,
               arcEndX, arcStartY)
    cs.stroke()
}

private fun drawMarkers(
    markerHeight: Float,
    cs: PDPageContentStream,
    tuo: TimeUnitObject,
    colX: Float,
    colWidth: Float,
    y: Float,
    boldFont: PDType0Font,
    italicBoldFont: PDType0Font,
    emmentalerFont: PDType0Font,
    fontSize: Float,
    emmentalerTTF: TrueTypeFont
) {
    val marker = tuo.pTemplate.markerToString()
    val hasHairPin = tuo.hasHairPin()
    val isTriolet = tuo.isTriolet()

    // Décalage vertical des marqueurs
    val markerDrop = 6f
    val baseMarkerY = y - markerHeight / 2

    // Petite marge
    val markerY = baseMarkerY + 4f + markerDrop

    // ── Fermata (𝄐) — dessiné avec symbole Emmentaler ──
    if (marker.contains("\uD834\uDD10") || tuo.pTemplate.template.contains("\uD834\uDD10")) {
        drawEmmentalerGlyphByName(
            cs, emmentalerTTF, "scripts.dfermata",
            colX + colWidth / 2 - 7f, markerY - 2f, 20f
        )
    }

    // ── Marqueur "P:" ──
    if (marker.contains("P:")) {
        val pedalText = marker
        cs.beginText()
        cs.setFont(italicBoldFont, fontSize)
        cs.newLineAtOffset(colX, markerY)
        // The bold font set here replaces the italic one set just before, so pedal text is shown
        // in bold.
        cs.setFont(boldFont, fontSize)
        cs.showText(pedalText)
        cs.endText()
    }

    // ── Autres marqueurs classiques ──
    if (marker.isNotBlank() && !marker.contains("\uD834\uDD10") && !marker.contains("P:")) {
        val dsRegex = Regex("""D\.?S\.?""")
        val dcRegex = Regex("""D\.?C\.?""")

        cs.beginText()
        // Les dynamiques utilisent la police Emmentaler
        val isDynamic = marker.matches(Regex("""^\s*(ppp|pp|mp|mf|fff|ff|p|f|sfz|sf|fz|rfz|fp|pf)\s*$"""))
        if (isDynamic) {
            cs.setFont(emmentalerFont, fontSize + 10f)
        } else if (dsRegex.containsMatchIn(marker) || dcRegex.containsMatchIn(marker)
            || marker.contains("$") || marker.contains("Do dia")) {
            cs.setFont(boldFont, fontSize)
        } else {
            cs.setFont(italicBoldFont, fontSize)
        }
        cs.newLineAtOffset(colX + 2f, markerY)
        cs.showText(marker)
        cs.endText()
    }

    // ── Triolet : crochet courbé ("3" sur l'arc) ──
    if (isTriolet) {
        val arcStartX = colX + colWidth * 0.125f
        val arcWidth = colWidth * 0.75f
        val arcHeight = 7f
        val arcPeakY = markerY + arcHeight

        // Arc courbé
        cs.setLineWidth(1.2f)
        cs.moveTo(arcStartX, markerY + 2f)
        cs.curveTo(
            arcStartX + arcWidth * 0.25f, arcPeakY,
            arcStartX + arcWidth * 0.75f, arcPeakY,
            arcStartX + arcWidth, arcPeakY
        )
        cs.stroke()

        // Le chiffre "3" au-dessus de l'arc
        cs.beginText()
        cs.setFont(boldFont, fontSize * 0.7f)
        cs.newLineAtOffset(arcStartX + arcWidth * 0.45f, markerY + arcHeight * 0.85f)
        cs.showText("3")
        cs.endText()
    }
}

private fun isRowEmptyOrSeparatorOnly(
    pitchPattern: Regex,
    rowTuos: List<TimeUnitObject>
): Boolean {
    // True also for an empty list, so a row with no units counts as empty.
    return rowTuos.all { !pitchPattern.containsMatchIn(it.noteAsMultiString()) }
}

private fun singingVoiceIndices(
    pitchPattern: Regex,
    tuo: TimeUnitObject
): List<Int> = buildList {
    tuo.noteAsMultiString().split("\n").forEachIndexed { li, line ->
        val clean = line.trim()
        // A line sings only if it is not blank, not just dashes or spaces, not a lone em or en
        // dash, and contains a pitch; indices keep their position among all lines, including the
        // skipped ones.
        val isSinging = clean.isNotBlank()
                && !clean.all { it == '-' || it.isWhitespace() }
                && clean != "—" && clean != "–"
                && pitchPattern.containsMatchIn(clean)
        if (isSinging) add(li)
    }
}

// ── Override slots ──────────────────────────────────────────────────────────────

private fun drawInOverrideSlot(
    cs: PDPageContentStream,
    targetIdx: Int,
    cleanSyl: String,
    sIdx: Int,
    lineIdx: Int,
    allTemps: List<List<String>>,
    noteX: Float,
    colWidth: Float,
    customFont: PDType0Font,
    lyricFontSize: Float,
    notesStartY: Float,
    noteLineH: Float,
    customSpacings: List<Int>,
    isDirectY: Boolean = false
) {
    // Each override slot gets its own colour so slots can be told apart; targetIdx -1 shares slot
    // 0's red, and any index above 3 is drawn in black.
    val slotColor = when (targetIdx) {
        -1, 0 -> Color(180, 0, 0)
        1  -> Color(0, 120, 0)
        2  -> Color(0, 0, 180)
        3  -> Color(0, 100, 120)
        else -> Color.BLACK
    }

    val lyricColor = slotColor
    // With isDirectY, notesStartY is used as the baseline unchanged; otherwise the text drops (vLi
    // + 1) line heights and then rises 2 points. For vLi = 0 and noteLineH = 10, that places it 8
    // below notesStartY.
    val finalY: Float = if (isDirectY) {
        notesStartY
    } else {
        val vLi = getVirtualLineIndex(targetIdx, customSpacings)
        notesStartY - ((vLi + 1) * noteLineH) + 2f
    }

    // Spaced syllable and its horizontal offset
    val (spacedSyl, offsetX) = spacedSyllable(cleanSyl, allTemps, sIdx, lineIdx, colWidth, customFont, lyricFontSize)
    val lyricX = noteX + offsetX

    // Render slot text
    cs.saveGraphicsState()
    cs.beginText()
    cs.setFont(customFont, lyricFontSize * 0.9f)
    cs.setNonStrokingColor(lyricColor)
    cs.newLineAtOffset(lyricX, finalY)
    cs.showText(sanitize(spacedSyl))
    cs.endText()
    cs.restoreGraphicsState()
}

private fun buildStanzaText(
    tuoList  : List<TimeUnitObject>,
    sz       : Int
): List<String> {
    // First pass: collect the normal lyric and the secondary (DC) syllables of every TUO,
    // each with its TUO index
    val normalLyrics = mutableListOf<Pair<Int, String>>()  // (tuoIndex, normalText)
    val allDcLyrics  = mutableListOf<Pair<Int, String>>()  // (tuoIndex, dcText)
    tuoList.forEachIndexed { tuoIdx, tuo ->
        val syls   = tuo.getSingleSyllable(sz)
        // A TUO without syllables yields an empty lyric and adds nothing.
        val normal = syls.getOrElse(0) { "" }
        val dcPart = syls.drop(1).joinToString(" ") { it.trim() }
        if (normal.isNotEmpty()) normalLyrics += Pair(tuoIdx, normal)
        if (dcPart.isNotEmpty()) allDcLyrics += Pair(tuoIdx, dcPart)
        if (tuo.pTemplate.markerToString().contains("DC", ignoreCase = false)) {
        }
    }

    // Second pass: normal lyrics flow in TUO order; at each DC-marked beat, every DC lyric
    // collected up to that beat and not yet written is inserted in parentheses.
    val result  = StringBuilder()

    var dcIndex = 0  // pointer into allDcLyrics
    var inDcBlock = false

    tuoList.forEachIndexed { tuoIdx, tuo ->
        val syls      = tuo.getSingleSyllable(sz)
        val normal    = syls.getOrElse(0) { "" }.trim()
        val dcPart    = syls.drop(1).joinToString(" ") { it.trim() }

        // Output the normal lyric
        if (normal.isNotEmpty()) result.append(normal).append(" ")

        if (dcPart.isNotEmpty()) {
        }

        val marker = tuo.pTemplate.markerToString()
        if (marker.contains("DC", ignoreCase = false) && allDcLyrics.isNotEmpty()) {
            // Output DC in parentheses
            result.append("(")
            // DC syllables are emitted at most once: dcIndex only moves forward, so a later DC
            // marker picks up only syllables from beats after the previous marker.
            while (dcIndex < allDcLyrics.size
                && allDcLyrics[dcIndex].first <= tuoIdx) {
                result.append(allDcLyrics[dcIndex].second).append(" ")
                dcIndex++
            }
            result.append(") ")
            inDcBlock = false
        }
    }

    // All stanza text is returned as a single line; wrapping happens later.
    return listOf(result.toString().trim())
}

// Wraps a single line at maxW points — splits at word boundaries.
// Words are kept intact (never split mid-syllable).
private fun wrapLine(
    textFont  : PDType0Font,
    textSize  : Float,
    line      : String,
    maxW      : Float
): List<String> {
    // A blank line is returned unchanged, so empty lines keep their vertical slot.
    if (line.isBlank()) return listOf(line)

    // A string the font cannot measure counts as zero width, so it always fits.
    fun width(s: String): Float = try {
        // Font widths are in thousandths of the text size: 2500 units at 12 points is 30 points.
        textFont.getStringWidth(sanitize(s)) / 1000f * textSize
    } catch (_: Exception) { 0f }

    // Already fits on one line
    if (width(line) <= maxW) return listOf(line)

    // Split into words, keeping trailing spaces attached to each word
    val words = mutableListOf<String>()
    val m = java.util.regex.Pattern.compile("""\S+\s*""").matcher(line)
    while (m.find()) words += m.group()

    // Greedily fill lines up to maxW
    val lines   = mutableListOf<String>()
    var current = ""
    for (word in words) {
        val candidate = current + word
        // An empty current line always takes the word, so a word wider than maxW still gets its
        // own line instead of looping or being dropped.
        if (width(candidate) <= maxW || current.isEmpty()) {
            current = candidate
        } else {
            // Trailing spaces are trimmed from finished lines; the last line is added as is.
            lines += current.replace(Regex("""\s+$"""), "")
            current = word
        }
    }
    if (current.isNotEmpty()) lines += current
    return lines
}

// Returns the length of the longest (natural width) line in the given list.
private fun naturalWidth(textFont: PDType0Font, textSize: Float, lines: List<String>): Float =
    lines.maxOfOrNull { l ->
        try { textFont.getStringWidth(sanitize(l)) / 1000f * textSize } catch (_: Exception) { 0f }
    } ?: 0f

// Height of one stanza block: one extra line, its wrapped lines and the trailing gap.
private fun stanzaHeight(
    lineH        : Float,
    stanzaGapY   : Float,
    wrappedLines : List<String>
) = lineH + wrappedLines.size * lineH + stanzaGapY

private fun fitsInOnePage(
    usableWidth    : Float,
    allStanzaRaw   : List<Pair<Int, List<String>>>,
    textFont       : PDType0Font,
    textSize       : Float,
    lineH          : Float,
    stanzaGapY     : Float,
    availH         : Float,
    nCols          : Int
): Boolean {
    // Each column gets an equal share of the width; the 10-point margin is subtracted before
    // wrapping, e.g. 500 wide over 2 columns wraps at 240.
    val cW = usableWidth / nCols
    // Wrap all lines first
    val wrapped = allStanzaRaw.map { (sz, lines) ->
        sz to lines.flatMap { wrapLine(textFont, textSize, it, cW - 10f) }
    }
    val colHeights = FloatArray(nCols) { 0f }
    wrapped.forEachIndexed { idx, (_, wLines) ->
        val col = idx % nCols  // approximate column assignment
        colHeights[col] += stanzaHeight(lineH, stanzaGapY, wLines)
    }
    return colHeights.all { it <= availH }
}
