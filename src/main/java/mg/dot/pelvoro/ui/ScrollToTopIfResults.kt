/*
 * Jumps the list to its first item, without animation, only when results exist, since an empty
 * list has no item 0.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import mg.dot.pelvoro.data.DrawerItem

internal suspend fun scrollToTopIfResults(
    searchListState: LazyListState,
    sortedSongs: MutableState<List<DrawerItem>>
) {
    if (sortedSongs.value.isNotEmpty()) {
        searchListState.scrollToItem(0)
    }
}
