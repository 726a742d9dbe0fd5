/*
 * Playlist row variant that adds a song key, a title, a verse total and an optional set of
 * selected verses.
 */
package mg.dot.pelvoro.ui

data class PlaylistSongRow(
    override val id: Long,
    override val raw: String,
    val songKey: String,
    val title: String,
    val totalVerses: Int,
    val selectedVerses: Set<Int>?,
) : PlaylistRowUi
