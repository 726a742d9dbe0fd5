/*
 * Composes one navigation-drawer row for the entry at a given index, as the item content of a lazy
 * list. It looks up the entry and marks it selected when its path equals activePath. It also scans
 * the observed playlists for any song with the same path to work out the badge input. Entries with
 * an empty path produce no row. The label, click action and badge come from drawerItemLabel4,
 * drawerItemClick4 and drawerItemBadge4. The click lambda is remembered, so it keeps the same
 * instance until one of its captured values changes.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.ic_music_note
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistSongUi
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.jetbrains.compose.resources.painterResource
import unnamed.SharedScreenModel

class SimpleDrawerItemsDefault8(
    private val items: List<DrawerItem>,
    private val activePath: String,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val sharedScreenModel: SharedScreenModel,
    private val solfaScreenModel: SolfaScreenModel,
    private val onSongSelected: (PlaylistSongUi) -> Unit,
    private val playlistsState: State<List<PlaylistUi>>,
    private val midi: String
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside 0 until items.size.
        val item = items[index]
        // Selection is an exact string match, so a path that differs only in case or whitespace is
        // not selected.
        val isSelected = item.path == activePath
        // Reading the State through the delegate ties this row's recomposition to changes in the
        // playlist list.
        val playlistsList by playlistsState
        // True when the entry already belongs to at least one playlist
        val onPlaylist = playlistsList.any { pl -> pl.songs.any { it.entry.path == item.path } }
        // Returns before composing anything, so an entry with an empty path takes up an index but
        // renders no row.
        if (item.path == "") return
        // The badge receives onPlaylist, so membership in any playlist, not selection, feeds it.
        NavigationDrawerItem(
            label = drawerItemLabel4(item),
            selected = isSelected,
            onClick = remember(
                scope,
                drawerState,
                sharedScreenModel,
                solfaScreenModel,
                item,
                onSongSelected,
                midi
            ) {
                drawerItemClick4(
                    scope,
                    sharedScreenModel,
                    solfaScreenModel,
                    item,
                    onSongSelected,
                    midi,
                    drawerState
                )
            },
            icon = {
                Icon(
                    painter = painterResource(Res.drawable.ic_music_note),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            },
            badge = drawerItemBadge4(scope, sharedScreenModel, item, onPlaylist),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            shape = RoundedCornerShape(5.dp),
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.5f),
                selectedTextColor = MaterialTheme.colorScheme.onSecondary
            )
        )
    }
}
