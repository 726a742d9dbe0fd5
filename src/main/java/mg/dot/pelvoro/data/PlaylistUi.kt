/*
 * Named playlist whose songs each pair an entry with an optional drawer item.
 */
package mg.dot.pelvoro.data

data class PlaylistUi(
    val name: String,
    val songs: List<PlaylistSongUi>
)
