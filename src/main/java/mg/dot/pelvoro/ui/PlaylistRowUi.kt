/*
 * Sealed base for the playlist row variants, each of which exposes a Long id and its raw text.
 */
package mg.dot.pelvoro.ui

sealed interface PlaylistRowUi {
    val id: Long
    val raw: String
}
