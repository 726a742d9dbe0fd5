/*
 * Pairs a stored song entry with its drawer item, which may be null.
 */
package mg.dot.pelvoro.data

data class PlaylistSongUi(
    val entry: PlaylistSongEntry,
    val item: DrawerItem?
)
