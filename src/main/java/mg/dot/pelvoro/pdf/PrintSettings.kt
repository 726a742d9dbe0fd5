package mg.dot.pelvoro.pdf

import org.apache.pdfbox.pdmodel.common.PDRectangle

/** Paramètres utilisateur pour l'export PDF (format, orientation, tailles et marges). */
data class PrintSettings(
    val pageSize: PageSize,
    val orientation: PageOrientation,
    val markerHeight: Float,
    val noteFontSize: Float,
    val lyricFontSize: Float,
    val noteLineH: Float,
    val lyricLineH: Float,
    val extraSylLineH:Float,
    val adjustedMargin: Float,
    val interRowGap:Float,
    val marginX: Float,
    val marginY: Float,
    val headerH: Float,
    val nbGridOnMeasure:Int,
    val selectedStanzasInScore: List<Int> = listOf(1,2)
) {
    /** PDRectangle correspondant au format et orientation choisis. */
    val pdRectangle: PDRectangle
        get() {
            // Base sizes are portrait PDFBox rectangles in points; A4 is about 595 x 842.
            val base = when (pageSize) {
                PageSize.A4 -> PDRectangle.A4
                PageSize.A3 -> PDRectangle.A3
                PageSize.LETTER -> PDRectangle.LETTER
            }
            // Landscape swaps width and height, so A4 becomes about 842 x 595. This is recomputed
            // on every read, and pageWidth and pageHeight follow the orientation.
            return if (orientation == PageOrientation.PORTRAIT) base
            else PDRectangle(base.height, base.width)
        }

    /** Largeur de la page. */
    val pageWidth: Float get() = pdRectangle.width

    /** Hauteur de la page. */
    val pageHeight: Float get() = pdRectangle.height

}
