package mg.dot.pelvoro.pdf

import java.awt.Color
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.solfa.TimeUnitObject
import kotlinx.coroutines.CoroutineScope
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.util.Matrix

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
        rememberPdfExportActionLambda(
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
    val rythmW = tw(normalFont, sz3, sanitize(songRhythm))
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
