/*
 * Renders drawer search results into a caller's lazy list: a not-found notice, then one row per
 * song in sortedSongs. Songs whose info is still null get a placeholder row with a looping shimmer
 * bar, while a keyed effect asks the item to parse its metadata. Parsed songs are drawn by
 * SongList, with callbacks wired to the shared and solfa screen models. Favorite and last-play
 * toggles run on the IO dispatcher and then update the badge on Main. Tapping a list clears the
 * solo queue, strips placeholders, requests a scroll to the top and closes the drawer.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * An extension on LazyListScope, so it adds items to an enclosing LazyColumn rather than building
 * its own list. Reading isSearching and sortedSongs through MutableState makes the caller
 * recompose when the search updates them.
 */
private fun LazyListScope.searchResults(
    textInput         : TextFieldValue,
    isSearching       : MutableState<Boolean>,
    sortedSongs       : MutableState<List<DrawerItem>>,
    favoritePaths     : Set<String>,
    lastPlaylistPaths : Set<String>,
    sharedScreenModel : SharedScreenModel,
    solfaScreenModel  : SolfaScreenModel,
    midiFile          : String,
    scope             : CoroutineScope
) {
    // The notice appears only when no search is running, nothing matched and the query is
    // non-empty. An empty query with no results shows nothing at all.
    if (!isSearching.value && sortedSongs.value.isEmpty() && textInput.text.isNotEmpty()) {
        item {
            ListItem(
                headlineContent = {
                    Text(
                        "Partition non trouvée pour \"${textInput.text}\"",
                        color      = MaterialTheme.colorScheme.error,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                },
                supportingContent = { Text("Essayez un autre titre") },
                leadingContent    = { Icon(Icons.Default.Search, contentDescription = null) }
            )
        }
    }

    val songs = sortedSongs.value
    // Keying rows by path keeps each row's state, including the LaunchedEffect below, attached to
    // its song when the order changes. Compose requires these keys to be unique, so two items with
    // the same path would make the list throw.
    itemsIndexed(
        songs,
        key = { _, item -> item.path }
    ) { _, item ->
        val info = item.info

        // A null info means the metadata has not been parsed yet. This row then shows a
        // placeholder until a later recomposition sees a non-null info.
        if (info == null) {
            // Keyed on the path, so parsing starts once when the row enters composition and is not
            // relaunched on every recomposition.
            LaunchedEffect(item.path) {
                 item.parseMetadataIfNeeded()
            }
            Column(Modifier.fillMaxWidth().padding(8.dp))
            {
                // An outer Box so the thin bar can be aligned to the bottom.
                Box()
                {
                    // Animated neon progress bar
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .align(Alignment.BottomCenter)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        val shimmerAnim = rememberInfiniteTransition(label = "shimmer")
                        // The offset moves linearly from -200 to 600 dp over 900 ms and then jumps
                        // back to the start. For example, at 450 ms it sits at 200 dp.
                        val shimmerX by shimmerAnim.animateFloat(
                            initialValue  = -200f,
                            targetValue   = 600f,
                            animationSpec = infiniteRepeatable(
                                tween(900, easing = LinearEasing),
                                RepeatMode.Restart
                            ),
                            label = "shimmerX"
                        )
                        // The moving highlight is 35% of the track's width and fades to
                        // transparent at both ends through the gradient.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(0.35f)
                                .fillMaxHeight()
                                .align(Alignment.CenterStart)
                                .offset(x = shimmerX.dp)
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(
                                            Color.Transparent,
                                            MaterialTheme.colorScheme.primary,
                                            MaterialTheme.colorScheme.secondary,
                                            MaterialTheme.colorScheme.tertiary,
                                            Color.Transparent
                                        )
                                    )
                                )
                        )
                    }
                }
                // Separates the bar from the placeholder title.
                Spacer(Modifier.height(5.dp))
                // The dimmed title is the file name without its folder, cut at the first dot. For
                // example, "a/b/Hymn.v2.mid" shows "Hymn".
                ListItem(

                    headlineContent = {
                        Text(item.path.substringAfterLast("/").substringBefore("."))
                    },
                    supportingContent = { Text("Parsing...") },
                    modifier = Modifier.alpha(0.6f)
                )


                }

            // This returns only from this row's lambda, so an unparsed song never reaches
            // SongList.
            return@itemsIndexed
        }


        // inLastPlay is true when fName of a playlist path equals fName of this item's path and
        // both paths share the same text after their last dot.
        SongList(
            10.dp, info, true, item.path, favoritePaths,
            {
                // The toggle runs off the main thread. The badge call happens only after the
                // toggle finishes, back on Main.
                scope.launch(Dispatchers.IO) {
                    toggleFavorite(it)
                    withContext(Dispatchers.Main) { sharedScreenModel.badge(it) }
                }
            },
            {
                // Same pattern as the favorite toggle, applied to the last-played list.
                scope.launch(Dispatchers.IO) {
                    toggleLastPlay(it)
                    withContext(Dispatchers.Main) { sharedScreenModel.badge(it) }
                }
            },
            inLastPlay  = lastPlaylistPaths.any { p ->
                fName(p) == fName(item.path) && p.substringAfterLast(".") == item.path.substringAfterLast(".")
            },
            onListTap      = {
                solfaScreenModel.clearSolistQueue()
                solfaScreenModel.removePlaceholdersFromSolista()
                sharedScreenModel.requestScrollToTop()
                scope.launch { sharedScreenModel.drawerState.close() }
            },
            onListReadyToPlay = { scope.launch { sharedScreenModel.drawerState.close() } },
            solfaScreenModel   = solfaScreenModel,
            listsong = listOf(item)
        )
    }
}
