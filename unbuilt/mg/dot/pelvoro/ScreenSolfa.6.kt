/*
 * Renders the song screen for a solfa sheet: a padded Box holds a vertically scrolling Column, a
 * pinned scrollbar and an optional alert dialog. Almost all state arrives from the caller or from
 * sharedScreenModel flows. The scrolling Column draws the border and trail, installs tap and drag
 * detectors, and shows the header, the grid, the source editor, the alternate-file and stanza
 * chips, and the previous/next buttons. Every action that switches song or stanza pairs
 * sharedScreenModel.reset with a SolfaScreenModel call. Playlist edits run in the supplied
 * coroutine scope and report back through a local message that clears itself.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.solfa.LazyVerticalGridTUO
import mg.dot.pelvoro.solfa.EditSourceCompose
import mg.dot.pelvoro.ui.MyVerticalScrollbar
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel
import kotlin.math.roundToInt
import kotlin.text.startsWith

// Body of the ScreenSolfa content composable, which lays out the scrollable song view,
// the contextual menu, the action rows and the missing-metadata dialog.
object ScreenSolfa : Screen {

    /**
     * Apart from the remembered box width and playlist message, all state is hoisted into
     * parameters. The caller therefore owns the scroll, trail, menu and grid state. This function
     * only reads them, or writes back measured sizes, tap positions and menu visibility.
     */
    @Composable
    private fun contentBody(
        hasSongBorder: State<Boolean>,
        songBorderColor: State<Color>,
        scrollState: ScrollState,
        playlistActive: State<Boolean>,
        trailAlpha: Animatable<Float, AnimationVector1D>,
        activeFilePath: String,
        coroutineScope: CoroutineScope,
        sharedScreenModel: SharedScreenModel,
        solfaScreenModel: SolfaScreenModel,
        isFullScreenEnabled: State<Boolean>,
        trailPoints: MutableState<List<Offset>>,
        showContextualMenu: MutableState<Boolean>,
        menuPosition: MutableState<Offset>,
        stanza: State<String>,
        allowedStanzas: State<List<String>>,
        viewportHeight: MutableState<Float>,
        gridTUOData: GridTUOData,
        gridWidthPx: MutableState<Int>,
        playlistStanzas: State<List<String>>,
        altFiles: List<Pair<String, String>>,
        missingMetadataModalMessage: State<String?>,
        paddingValues: PaddingValues
    ) {
        // State to track the width of the Box that holds the grid.
        // This is distinct from gridWidthPx which is specifically for the LazyVerticalGridTUO's measured width.
        val screenWidthPx = remember { mutableStateOf(0) }

        // The border is drawn behind the padded Box rather than the scrolling Column, so it stays
        // fixed while the content scrolls.
        Box (
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .drawBehind {
                    contentDrawBorder(hasSongBorder.value, songBorderColor.value, this)
                }
                // Capture the width of the Box for drag calculations
                .onGloballyPositioned { coordinates ->
                    screenWidthPx.value = coordinates.size.width
                }
            ,
            contentAlignment = Alignment.TopStart
        ) {
            // In full-screen mode no inset is applied. Otherwise only the bottom safe-drawing
            // inset is added, so the last rows can scroll clear of the system bar or gesture area
            // instead of ending under it.
            val scrollInsets = if (isFullScreenEnabled.value) {
                WindowInsets(0, 0, 0, 0)
            } else {
                WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)
            }
            // Modifiers chained after verticalScroll apply to the scrolled content, so the trail
            // drawing and both gesture detectors work in content coordinates that move with
            // scrollState.
            Column (
                modifier = Modifier
                    // Measured before verticalScroll, so this is the visible viewport, not the content.
                    .onGloballyPositioned { coordinates: LayoutCoordinates ->
                        viewportHeight.value = coordinates.size.height.toFloat()
                    }
                    .verticalScroll(scrollState)
                    .windowInsetsPadding(scrollInsets)
                    .drawBehind {
                        // The State values are read inside the draw block, so a change in
                        // trailAlpha or the other inputs redraws this layer without recomposing
                        // the Column.
                        contentDrawTrail(trailAlpha.value, playlistActive.value, trailPoints, hasSongBorder.value, songBorderColor.value, this)
                    }
                    // ── Tap gesture ───────────────────────────────────────────────────────
                    .pointerInput(Unit) {
                        // Keyed on Unit, so this detector is installed once and never restarted;
                        // it talks to the rest of the screen only through the showContextualMenu
                        // and menuPosition states.
                        detectContextualTap(showContextualMenu, menuPosition)
                    }
                    // ── Drag gesture: for scroll/trail ────────────────────────────────────
                    .pointerInput(screenWidthPx.value, activeFilePath, stanza.value, allowedStanzas.value) {
                        // The keys restart the drag detector whenever the Box width, the active
                        // file, the current stanza or the allowed stanza list changes, so its
                        // coroutine never runs with old values. screenWidthPx is 0 until the Box
                        // is first laid out, and the first real width causes one restart.
                        detectSongDrag(coroutineScope, sharedScreenModel, solfaScreenModel, scrollState, trailAlpha, trailPoints, screenWidthPx)
                    }
                ,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── Contextual menu (popup) ───────────────────────────────────
                val isOpen = showContextualMenu.value
                // showContextualMenu is read as state, so setting or clearing the flag
                // recomposes this block and shows or hides the popup.
                if (isOpen) {
                    // The stored float position is rounded to whole pixels for the offset, e.g.
                    // (120.6, 40.4) becomes IntOffset(121, 40), measured from the parent layout's
                    // top-start.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(menuPosition.value.x.roundToInt(), menuPosition.value.y.roundToInt()),
                        onDismissRequest = { showContextualMenu.value = false }
                    ) {
                       contextualMenuContent(showContextualMenu)
                    }
                }

                Column(
                    modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start
                ) {
                    // These collectAsState calls recompose the header whenever the shared model's
                    // measure, title, key or favourites flow emits.
                    val measureString by sharedScreenModel.measure.collectAsState()
                    val songTitle by sharedScreenModel.songTitle.collectAsState()
                    val songKey by sharedScreenModel.songKey.collectAsState()
                    val favItems by sharedScreenModel.favItems.collectAsState()
                    // Favourite status is a linear scan of favItems matching on path; an empty
                    // list gives false.
                    val isFavorite = favItems.any { it.path == activeFilePath }
                    // Remembered, so the platform name is checked once for this composition. Any
                    // name not starting with "Android" falls through to the single-row desktop
                    // layout.
                    val isAndroid = remember { getPlatform().name.startsWith("Android") }
                    val playlistMessage = remember { mutableStateOf<String?>(null) }
                    // Keyed on the message text, so each new message cancels the previous timer
                    // and starts a fresh 30000 ms (30 s) delay. Setting the message to null
                    // restarts the effect with nothing to do. Assigning the same text again is not
                    // a state change, so it does not reset a running timer.
                    LaunchedEffect(playlistMessage.value) {
                        playlistMessage.value?.let { msg ->
                            // Keep the message visible for a while (in ms), then clear it.
                            delay(30000L)
                            playlistMessage.value = null
                        }
                    }
                    val selectedPlaylist by sharedScreenModel.selectedPlaylist.collectAsState()
                    val playlistsUi by sharedScreenModel.playlistsUi.collectAsState()

                    val isInPlaylist = remember(activeFilePath, selectedPlaylist, playlistsUi) {
                        // isSongInSelectedPlaylist is recomputed only when the file path, the
                        // selected playlist or the playlist UI list changes; between those changes
                        // the remembered Boolean is reused.
                        sharedScreenModel.isSongInSelectedPlaylist(activeFilePath)
                    }
                    // Remembered per model and path, so SongActionButtons gets a stable lambda
                    // that always targets the current file.
                    val onFavorite: () -> Unit = remember(sharedScreenModel, activeFilePath) { { sharedScreenModel.toFavorite(activeFilePath) } }
                    // isInPlaylist and songTitle are keys so that the lambda is rebuilt with their
                    // current values. With an outdated isInPlaylist, a tap would add when it
                    // should remove, or the reverse.
                    val onTogglePlaylist: () -> Unit = remember(coroutineScope, isInPlaylist, sharedScreenModel, selectedPlaylist, activeFilePath, songTitle) {
                       {
                            // Runs in the caller's coroutine scope, so the suspend call is not
                            // tied to this composable. Its outcome sets playlistMessage when it
                            // finishes.
                            coroutineScope.launch {
                                if (isInPlaylist) {
                                    sharedScreenModel.removeFromPlaylist(activeFilePath)
                                    // Removal clears any pending message rather than reporting
                                    // one.
                                    playlistMessage.value = null
                                } else {
                                    // Each AddToPlaylistResult maps to its own message naming the
                                    // song and the selected playlist. For example, SUCCESS for
                                    // 'Hymn' in playlist 'Sunday' reads: Added 'Hymn' to playlist
                                    // 'Sunday'.
                                    when (sharedScreenModel.addToPlaylist(activeFilePath, songTitle)) {
                                        AddToPlaylistResult.SUCCESS -> {
                                            playlistMessage.value = "Added '$songTitle' to playlist '$selectedPlaylist'."
                                        }
                                        AddToPlaylistResult.ALREADY_EXISTS -> {
                                            playlistMessage.value = "'$songTitle' already exists in playlist '$selectedPlaylist'."
                                        }
                                        AddToPlaylistResult.ERROR -> {
                                            playlistMessage.value = "Failed to add '$songTitle' to playlist '$selectedPlaylist'."
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Android stacks the title above a row holding the key, measure, stanza and
                    // buttons; desktop keeps all of them on one row.
                    if (isAndroid) {
                        // Stacked layout for Android
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 8.dp, top = 8.dp, end = 8.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Playlist stanzas, when present, are appended after the title: title
                            // "Hymn" with stanzas ["1", "3"] shows "Hymn: 1, 3", and an empty list
                            // shows the bare title. The title is cut to one line with an ellipsis.
                            val sTitle = if (playlistStanzas.value.isNotEmpty())"${songTitle}: ${playlistStanzas.value.joinToString(", ")}"
                                else songTitle
                            Text(
                                text = sTitle,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically, // Align items vertically centered
                                horizontalArrangement = Arrangement.spacedBy(16.dp) // Add spacing between items
                            ) {
                                // The key gets a 10% alpha tertiary background to set it apart
                                // from the measure and stanza texts beside it.
                                val songKeyText = songKey
                                Text(
                                    text = songKeyText,
                                    modifier = Modifier
                                        .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f))
                                        .padding(horizontal = 4.dp),
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                Text(
                                    text = measureString,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                Text(
                                    text = "Stanza: ${stanza.value}",
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // The weighted Spacer takes all the leftover row width, pushing
                                // the action buttons to the right edge.
                                Spacer(modifier = Modifier.weight(1f))
                                // hasPath is false when activeFilePath is blank.
                                SongActionButtons(
                                    isFavorite = isFavorite,
                                    isInPlaylist = isInPlaylist,
                                    hasPath = activeFilePath.isNotBlank(),
                                    onFavorite = onFavorite,
                                    onTogglePlaylist = onTogglePlaylist,
                                    modifier = Modifier.padding(end = 44.dp)
                                )
                            }
                        }
                    } else {
                        // Row layout for Desktop
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 8.dp, top = 8.dp, end = 8.dp),
                            verticalAlignment = Alignment.CenterVertically, // Align items vertically centered
                            horizontalArrangement = Arrangement.spacedBy(16.dp) // Add spacing between items
                        ) {
                            val sTitle = if (playlistStanzas.value.isNotEmpty())"${songTitle}: ${playlistStanzas.value.joinToString(", ")}"
                                else songTitle
                            // Both this title and the Spacer below carry weight(1f). They split
                            // the width left after the key, measure, stanza and buttons equally,
                            // and the title ellipsizes within its half.
                            Text(
                                text = sTitle,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            val songKeyText = songKey
                            Text(
                                text = songKeyText,
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f))
                                    .padding(horizontal = 4.dp),
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                text = measureString,
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Text(
                                text = "Stanza: ${stanza.value}",
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            SongActionButtons(
                                isFavorite = isFavorite,
                                isInPlaylist = isInPlaylist,
                                hasPath = activeFilePath.isNotBlank(),
                                onFavorite = onFavorite,
                                onTogglePlaylist = onTogglePlaylist,
                                modifier = Modifier.padding(end = 44.dp)
                            )
                        }
                    }

                    // Shown only while a playlist message is pending. It goes away when the timer
                    // above sets it back to null, or when a removal clears it.
                    playlistMessage.value?.let { message ->
                        Text(
                            text = message,
                            modifier = Modifier.padding(start = 8.dp, top = 2.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // gridWidthPx forms a loop: the grid reports its measured width through
                    // onMeasureWidth, and the caller's state stores it. That value comes back as
                    // containerWidthPx on the next composition.
                    LazyVerticalGridTUO(
                        gridTUOData = gridTUOData,
                        containerWidthPx = gridWidthPx.value,
                        sharedScreenModel = sharedScreenModel,
                        onMeasureWidth = { gridWidthPx.value = it }
                    )
                    // The source editor receives both models and sits below the grid in the same
                    // scrolling column.
                    EditSourceCompose(sharedScreenModel, solfaScreenModel)

                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {

                        // Each alternate file is a (path, label) pair. The label is wrapped in
                        // parentheses unless it already starts with one, so "alto" becomes
                        // "(alto)" while "(alto)" stays as is.
                        altFiles.forEach { altFile ->
                            val label = if (altFile.second.startsWith("(")) altFile.second else "(${altFile.second})"
                            Text(
                                text = label,
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.primary)
                                    .clickable {
                                        // reset runs before loadFromFile; the previous/next
                                        // buttons below use the same order.
                                        sharedScreenModel.reset()
                                        solfaScreenModel.loadFromFile(altFile.first)
                                    }
                                    .padding(8.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth(.75f)
                            .padding(start = 8.dp, top = 8.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // One chip per allowed stanza. The lambda parameter shadows the outer
                        // stanza State, so the clicked label string is what reaches updateStanza.
                        allowedStanzas.value.forEach { stanza ->
                            Text(
                                text = stanza,
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.primary)
                                    .clickable {
                                        // Unlike the file switches, here the stanza is updated
                                        // first and the shared model is reset afterwards.
                                        solfaScreenModel.updateStanza(stanza)
                                        sharedScreenModel.reset()
                                    }
                                    .padding(8.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }

                    // Next/Prev navigation files
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 0.dp, top = 16.dp, end = 65.dp, bottom = 32.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both button labels come from shared-model flows, so they recompose
                        // whenever the model emits new labels.
                        val nextPathLabel by sharedScreenModel.nextLabel.collectAsState()
                        val prevPathLabel by sharedScreenModel.prevLabel.collectAsState()
                        // Remembered per model pair, so the path is fetched at click time rather
                        // than composition time. A null or blank path leaves the current song
                        // loaded and skips the reset.
                        val onPrev: () -> Unit = remember(sharedScreenModel, solfaScreenModel) { {
                            val prevPath = sharedScreenModel.getPrevPlaylistItemPath()
                            if (!prevPath.isNullOrBlank()) {
                                sharedScreenModel.reset()
                                solfaScreenModel.loadFromFile(prevPath)
                            }
                        } }
                        MGButton(onClick = onPrev, modifier = Modifier.height(40.dp)) {
                            Text(text = prevPathLabel, style = MaterialTheme.typography.bodyLarge)
                        }
                        // Mirrors onPrev, using getNextPlaylistItemPath.
                        val onNext: () -> Unit = remember(sharedScreenModel, solfaScreenModel) { {
                            val nextPath = sharedScreenModel.getNextPlaylistItemPath()
                            if (!nextPath.isNullOrBlank()) {
                                sharedScreenModel.reset()
                                solfaScreenModel.loadFromFile(nextPath)
                            }
                        } }
                        MGButton(onClick = onNext, modifier = Modifier.height(40.dp)) {
                            Text(text = nextPathLabel, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
            // Placed in the outer Box rather than the scrolling Column, so it stays pinned to the
            // right edge while reflecting scrollState.
            MyVerticalScrollbar(
                modifier = Modifier.align(Alignment.CenterEnd),
                scrollState = scrollState
            )
            // The dialog is composed for as long as missingMetadataModalMessage holds a non-null
            // text. It has no title and only an OK button.
            val modalMessage = missingMetadataModalMessage.value
            if (modalMessage != null) {
                // A dismiss request (outside tap or back) and the OK button both call
                // dismissMissingMetadataModal. The dialog leaves the screen only once the model's
                // message state turns null.
                val onDismissRequest: () -> Unit = remember(sharedScreenModel) { {
                    sharedScreenModel.dismissMissingMetadataModal()
                } }
                AlertDialog(
                    onDismissRequest = onDismissRequest,
                    confirmButton = {
                        TextButton(onClick = { sharedScreenModel.dismissMissingMetadataModal() }) {
                            Text("OK")
                        }
                    },
                    text = { Text(modalMessage) }
                )
            }
        }
    }

}
