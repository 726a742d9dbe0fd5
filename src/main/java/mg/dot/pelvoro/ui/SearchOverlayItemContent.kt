/*
 * Builds one row of the search overlay as a swipe-to-dismiss box whose swipes never dismiss: the
 * confirm callback runs the favourite or playlist toggle on the shared screen model and then
 * refuses the change, so the row slides back. The background reads the live swipe direction to
 * pick colour, side and icon. The foreground list item shows the song and, on tap, closes the
 * search and loads the song through both screen models.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.PlaylistAddCheck
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel

/**
 * Renders one search result row of the lazy list: a swipe to the right toggles the favourite, a
 * swipe to the left toggles the quick playlist, a tap opens the song.
 */
@Composable
fun LazyItemScope.SearchOverlayItemContent(
    item: DrawerItem,
    favoritePaths: Set<DrawerItem>,
    lastPlaylistPaths: Set<String>,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope
) {
        // Favourites are matched by the whole DrawerItem but the playlist only by path, so two
        // items with the same path share the playlist mark.
        val isFav = favoritePaths.contains(item)
        val isPlaylist = lastPlaylistPaths.contains(item.path)
        // Returning false keeps the state at Settled, so the row springs back after the toggle
        // instead of leaving the list; the toggle runs as a side effect of the check itself.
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
        SwipeToDismissBox(
            state = dismissState,
            modifier = Modifier.animateItem(),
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

// Swipe to the right: favourite on/off; swipe to the left: quick playlist on/off.
private fun DismissConfirmAction(
    value: SwipeToDismissBoxValue,
    sharedScreenModel: SharedScreenModel,
    item: DrawerItem,
    solfaScreenModel: SolfaScreenModel,
) {
    // Settled does nothing; listing it keeps the when covering all three swipe values.
    when (value) {
        SwipeToDismissBoxValue.StartToEnd -> sharedScreenModel.toFavorite(item.path)
        SwipeToDismissBoxValue.EndToStart -> sharedScreenModel.toPlaylist(item.path)
        SwipeToDismissBoxValue.Settled -> Unit
    }
}

// What the swipe uncovers: the favourite heart on the left, the playlist mark on the right.
@Composable
private fun DismissBackground(isFav: Boolean, dismissState: SwipeToDismissBoxState) {
    // Any state other than StartToEnd, including Settled, is drawn as a left swipe, so the
    // playlist side shows while nothing is dragged.
    val toRight = dismissState.dismissDirection == SwipeToDismissBoxValue.StartToEnd
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(if (toRight) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary)
            .padding(horizontal = 16.dp),
        horizontalArrangement = if (toRight) Arrangement.Start else Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (toRight) {
            // The icon shows what the swipe will do: an outline heart when the item is already a
            // favourite, since the swipe removes it, and a filled heart otherwise.
            Icon(if (isFav) Icons.Filled.FavoriteBorder else Icons.Filled.Favorite, "Favori", tint = MaterialTheme.colorScheme.onError)
        } else {
            Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "Playlist", tint = MaterialTheme.colorScheme.onSecondary)
        }
    }
}

// The row itself: number and title; a tap closes the search and opens the song.
@Composable
private fun DismissContent(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    item: DrawerItem,
    midiFile: String,
    scope: CoroutineScope,
    isInPlaylist: Boolean,
) {
    ListItem(
        headlineContent = { Text(item.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(item.contentTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(Icons.Outlined.MusicNote, null) },
        trailingContent = { if (isInPlaylist) Icon(Icons.AutoMirrored.Filled.PlaylistAddCheck, "Dans la playlist") },
        modifier = Modifier.clickable {
            // The steps run in order in one coroutine of the caller's scope, so the click handler
            // returns at once. The search is hidden and cleared before the reset, and the solfa
            // file is loaded from the item's path before the shared model loads midiFile, which
            // comes from the caller rather than from the item.
            scope.launch {
                sharedScreenModel.showSearchMenu(false)
                sharedScreenModel.updateSearchTxt("")
                sharedScreenModel.reset()
                solfaScreenModel.loadFromFile(item.path)
                sharedScreenModel.loadNewSong(midiFile)
            }
        }
    )
}
