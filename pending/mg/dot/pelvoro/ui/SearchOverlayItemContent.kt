package mg.dot.pelvoro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.runtime.Composable

import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel

/**
 * Renders one search result row as a lazy-list item lambda; index must be within items, or the
 * lookup throws.
 */
class SearchOverlayItemContent(
    private val items: List<DrawerItem>,
    private val favoritePaths: Set<DrawerItem>,
    private val lastPlaylistPaths: Set<String>,
    private val sharedScreenModel: SharedScreenModel,
    private val solfaScreenModel: SolfaScreenModel,
    private val midiFile: String,
    private val scope: kotlinx.coroutines.CoroutineScope
) : @Composable (LazyItemScope, Int, androidx.compose.runtime.Composer, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
        val item = items[index]
        // Favorites are matched by whole DrawerItem equality, while playlist membership is matched
        // by path string only.
        val isFav = favoritePaths.contains(item)
        val isPlaylist = lastPlaylistPaths.contains(item.path)
        // The confirm callback always returns false, so the row never stays dismissed; the swipe
        // only triggers DismissConfirmAction and the box springs back.
        val dismissState = androidx.compose.material3.rememberSwipeToDismissBoxState(
            confirmValueChange = {
                DismissConfirmAction(
                    value = it,
                    sharedScreenModel = sharedScreenModel,
                    item = item,
                    solfaScreenModel = solfaScreenModel
                )
                false
            }
        )
        // The background gets the favorite flag and swipe state so it can reflect the pending
        // action.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { DismissBackground(isFav, dismissState) },
            content = {
                DismissContent(
                    sharedScreenModel = sharedScreenModel,
                    solfaScreenModel = solfaScreenModel,
                    item = item,
                    midiFile = midiFile,
                    scope = scope,
                    isInPlaylist = isPlaylist
                )
            }
        )
    }
}
