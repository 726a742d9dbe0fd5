package mg.dot.pelvoro.pdf

import java.awt.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.solfa.TimeUnitObject
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.util.Matrix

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
        pdfExportAction(gridData, songTitle, measure, stanza, nbStanza,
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
