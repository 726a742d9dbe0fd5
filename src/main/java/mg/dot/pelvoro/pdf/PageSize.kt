package mg.dot.pelvoro.pdf

/** Format de la page. */
enum class PageSize(val label: String) {
    /**
     * Each constant maps to a PDFBox page rectangle; the label is display text only.
     */
    A4("A4"),
    A3("A3"),
    LETTER("Letter")
}
