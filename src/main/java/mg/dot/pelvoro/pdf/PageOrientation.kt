package mg.dot.pelvoro.pdf

/** Orientation de la page. */
enum class PageOrientation(val label: String) {
    /**
     * Label is the text shown to the user; the constant name is what selects the page rectangle.
     */
    PORTRAIT("Portrait"),
    LANDSCAPE("Paysage")
}
