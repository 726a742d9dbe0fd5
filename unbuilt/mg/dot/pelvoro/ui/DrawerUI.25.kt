/*
 * Shows search results in a drawer card. Each title is split into text and number parts, the list
 * is sorted with NaturalComparator while a spinner shows, and the result fills a LazyColumn. A
 * snapshot flow on the list state calls onScrollAction once scrolling settles, and any pointer
 * press also calls it. Tapping a row selects its path at once, then resolves it, loads solfa
 * content or the album cover, and starts playback with midiFile. isSearching and sortedSongs
 * connect the sort effect to the list.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * The lookarounds match the zero-width boundaries between digits and non-digits without consuming
 * characters, so "hira12b" splits into "hira", "12" and "b".
 */
private val NATURAL_SPLIT_REGEX = Regex("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)")

@Composable
private fun ColumnScope.searchOverlayCardContent(
    filteredSongs: List<DrawerItem>,
    textInput: TextFieldValue,
    onScrollAction: () -> Unit,
    favoritePaths: Set<String>,
    lastPlaylistPaths: Set<String>,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope
) {
    // Holds the last sorted result and stays empty until the first sort finishes.
    val sortedSongs = remember { mutableStateOf<List<DrawerItem>>(emptyList()) }
    // Starts true, so the spinner shows before the first sort completes.
    val isSearching = remember { mutableStateOf(true) }

    // Titles split into text and number parts so numbers sort by value
    val tokenizedSongs = remember(filteredSongs) {
        // Digit runs become Long when they fit, and everything else stays String, so the
        // comparator gets mixed tokens. Digit runs too long for a Long stay as text. This is
        // recomputed only when filteredSongs changes.
        filteredSongs.map { song ->
            val tokens = song.title.lowercase().split(NATURAL_SPLIT_REGEX)
                .filter { it.isNotEmpty() }
                .map { it.toLongOrNull() ?: it }
            song to tokens
        }
    }

    // A new token list or query restarts this effect and cancels a pending run during the delay.
    // During rapid typing the sort runs only after input pauses for 50 ms.
    LaunchedEffect(tokenizedSongs, textInput.text) {
        isSearching.value = true
        delay(50)
        sortedSongs.value = tokenizedSongs.sortedWith(NaturalComparator()).map { it.first }
        isSearching.value = false
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While this is true the list branch leaves composition, so its list state and effects are
        // recreated after every sort.
        if (isSearching.value) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else {
            val searchListState: LazyListState = rememberLazyListState()
            // The long-running flow below reads the newest lambda without restarting its effect.
            val currentOnScrollAction by rememberUpdatedState(onScrollAction)

            LaunchedEffect(searchListState) {
                // The flow passes only when scrolling has stopped and there are items in the
                // layout and on screen.
                snapshotFlow { Triple(searchListState.isScrollInProgress, searchListState.layoutInfo.totalItemsCount, searchListState.layoutInfo.visibleItemsInfo.size) }
                    .filter { !it.first && it.second > 0 && it.third > 0 }
                    .debounce(750)
                    .filter {
                        // After 750 ms without change, the flow passes if at least 40% of items
                        // are visible or the list is at the top. For example, 8 of 20 visible
                        // gives 0.4 and passes, while 5 of 20 passes only at index 0.
                        // distinctUntilChanged on the total then fires the action once per list
                        // size.
                        it.third.toFloat() / it.second >= 0.4f || searchListState.firstVisibleItemIndex == 0
                    }
                    .map { it.second }
                    .distinctUntilChanged()
                    .collectLatest {
                        currentOnScrollAction.invoke()
                    }
            }

            // Jump back to the top whenever the query changes
            LaunchedEffect(textInput.text) {
                // The list may already be empty after a sort, so there is nothing to scroll.
                if (sortedSongs.value.isNotEmpty()) {
                    searchListState.scrollToItem(0)
                }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                // The loop never consumes events, so the LazyColumn still receives
                                // them and scrolls normally.
                                val event = awaitPointerEvent()
                                if (event.changes.any { it.pressed }) {
                                    currentOnScrollAction.invoke()
                                }
                            }
                        }
                    },
                state = searchListState
            ) {
                itemsIndexed(sortedSongs.value) { _, item ->
                    DrawerItemRow(
                        item = item,
                        isFavorite = favoritePaths.contains(item.path),
                        isInHistory = lastPlaylistPaths.any { it.contains(item.path) },
                        onToggleFavorite = {
                            scope.launch {
                                // The toggle runs in the caller's scope, so it can finish even if
                                // this row leaves composition.
                                sharedScreenModel.toggleFavorite(item.path)
                            }
                        },
                        onClick = {
                            solfaScreenModel.triggerInstantSelection(item.path)
                            scope.launch {
                                // Loading and playback happen only when resolution succeeds. On
                                // failure, only the instant selection above has happened.
                                SongRepository.resolveSongPath(item.path).onSuccess { finalPath ->
                                    if (solfaScreenModel.isSafeForSolfa(finalPath)) {
                                        solfaScreenModel.loadSolfaContent(finalPath)
                                    } else {
                                        solfaScreenModel.loadSolfaContent(SongRepository.ALBUM_COVER_URI)
                                    }
                                    // Playback always uses the resolved path, even when the album
                                    // cover was loaded instead of solfa content.
                                    solfaScreenModel.playFromPath(finalPath, midiFile)
                                }
                            }
                        },
                        modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp),
                        textInput = textInput.text
                    )
                }
            }
        }
    }
}
