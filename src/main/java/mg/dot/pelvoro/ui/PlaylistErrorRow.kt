/*
 * Playlist row variant that carries the raw text together with a message string.
 */
package mg.dot.pelvoro.ui

data class PlaylistErrorRow(
    override val id: Long,
    override val raw: String,
    val message: String,
) : PlaylistRowUi
