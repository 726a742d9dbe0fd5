/*
 * Renders one navigation drawer row per index of a list of drawer items, as an invokable class
 * that a lazy list calls with its item scope and an index. Each row reads the current playlists
 * and favourites to choose its badge icons. Tapping the row launches a coroutine that resets the
 * shared model, loads the song file, reports the path and closes the drawer, in that order. The
 * badge button adds the song to a playlist or removes it, then calls loadPlaylists.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/** itemContent lambda for the drawer items: one NavigationDrawerItem per entry. */
class DrawerItemContent(
    private val items: List<DrawerItem>,
    private val activePath: String?,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val sharedScreenModel: SharedScreenModel,
    private val solfaScreenModel: SolfaScreenModel,
    private val onSongSelected: (String) -> Unit,
    private val playlistsState: State<List<PlaylistUi>>,
    private val favoListState: State<List<DrawerItem>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        val isSelected = item.path == activePath
        val songs = playlistsState.value
        // This is true when the song's path appears in any loaded playlist, not only in the
        // selected one.
        val isOnPlaylist = songs.any { pl -> pl.songs.any { s -> s.entry.path == item.path } }
        // Membership uses DrawerItem equality, so a favourite must equal this item, not merely
        // share its path.
        val isFavo = favoListState.value.contains(item)

        // The row click handler is remembered under every value it captures, so a new lambda is
        // built only when one of them changes.
        NavigationDrawerItem(
            label = {
                Text(
                    item.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                )
            },
            selected = isSelected,
            onClick = remember(scope, drawerState, sharedScreenModel, solfaScreenModel, item, onSongSelected) {
                {
                    // These steps run one after another inside a single coroutine, and
                    // drawerState.close() suspends until the drawer has closed.
                    scope.launch {
                        sharedScreenModel.reset()
                        solfaScreenModel.loadFromFile(item.path)
                        onSongSelected(item.path)
                        drawerState.close()
                    }
                }
            },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            icon = {
                Icon(Icons.Outlined.MusicNote, null)
            },
            badge = {
                Row {
                    // Favourites are marked with a heart.
                    if (isFavo) Icon(Icons.Filled.Favorite, "Favori", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
                    // The button is sized to 18dp so that it fits in the badge slot beside the
                    // optional heart.
                    IconButton(
                        onClick = {
                            scope.launch {
                                // The selected playlist gains or loses this song.
                                val playlistName = sharedScreenModel.selectedPlaylist.value
                                // Removal names the selected playlist, while addSongToPlaylist
                                // receives only the title and path.
                                if (isOnPlaylist) sharedScreenModel.removeSongFromPlaylist(playlistName, item.path)
                                else sharedScreenModel.addSongToPlaylist(item.title, item.path)
                                // Playlists are reloaded after either branch; isOnPlaylist was
                                // read at composition, so the icon only follows state that has
                                // been recomposed.
                                sharedScreenModel.loadPlaylists()
                            }
                        },
                        modifier = Modifier.size(18.dp),
                    ) {
                        // A double check mark means the song is already on a playlist, and a plus
                        // means it is not.
                        Icon(
                            if (isOnPlaylist) Icons.Rounded.DoneAll else Icons.Rounded.Add,
                            null,
                        )
                    }
                }
            },
            shape = RoundedCornerShape(5.dp),
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor =
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                selectedTextColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}
