/*
 * Named playlist holding plain serializable song entries, with no drawer items attached.
 */
package mg.dot.pelvoro.data

data class PlaylistWithSongs(
    val name: String,
    val entries: List<PlaylistSongEntry>
)
