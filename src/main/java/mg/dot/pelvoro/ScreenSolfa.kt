/*
 * Builds the solfa score screen as a Voyager screen whose content pulls two Koin screen models and
 * turns the shared model's flows into Compose state. It reloads the active file whenever the TUO
 * editor controller becomes null, and scrolls back to the top once parsing finishes. It also works
 * out which drawer files share the active file's base name. Everything is then handed to
 * `MainScreenWithDrawer` and `drawerContent`, which share one scroll state.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlaylistRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import java.io.ObjectStreamException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.Regex
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.solfa.EditSourceCompose
import mg.dot.pelvoro.solfa.LazyVerticalGridTUO
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.ColorPrefixB
import mg.dot.pelvoro.ui.MainScreenWithDrawer
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.koin.compose.koinInject
import unnamed.SharedScreenModel

data object ScreenSolfa : Screen {

    @Composable
    override fun Content(){
        // Both models are Koin singles shared with the drawer and other screens, so they are
        // injected as they are rather than scoped (and disposed) with this screen.
        val solfaScreenModel: SolfaScreenModel = koinInject<SolfaScreenModel>()
        val sharedScreenModel: SharedScreenModel = koinInject<SharedScreenModel>()
        val tuoList = sharedScreenModel.tuoList.collectAsState()
        val measure = sharedScreenModel.measure.collectAsState()

        // Observe the current stanza
        val stanza by sharedScreenModel.stanza.collectAsState()

        // Message for the missing metadata modal
        val missingMetadataModalMessage by sharedScreenModel.missingMetadataModalMessage.collectAsState()

        // The stanza is part of the keys so gridTUOData is recomputed when it changes
        val gridTUOData = remember(tuoList.value, measure.value, stanza) {
            // `remember` compares the three keys by equality, so a new grid object is built only
            // when the list, the measure or the stanza index changes.
            GridTUOData(measure = measure.value, tuoList = tuoList.value, stanza = stanza)
        }
        val coroutineScope = rememberCoroutineScope()
        val scrollState = rememberScrollState()

        // Unlike the other holders, this uses `rememberSaveable`, so the width survives
        // configuration changes; the others reset to their initial values.
        val gridWidthPx = rememberSaveable { mutableStateOf(0) }

        // Height of the visible viewport
        val viewportHeight = remember { mutableStateOf(0) }

        val trailPoints = remember { mutableStateOf(listOf<Offset>()) }
        // Starts fully opaque at 1f; `drawerContent` receives it together with the trail points.
        val trailAlpha = remember { androidx.compose.animation.core.Animatable(1f) }

        // State to hold the scanned code result
        val qrCodeResult = remember { mutableStateOf("Aucun code scanné") }

        // State of the TUO edit modal
        val tuoEditState = sharedScreenModel.tuoEditState.collectAsState()
        val isFullScreenEnabled by sharedScreenModel.isFullScreen.collectAsState()

        // Saves a TUO edit handed over by the grid; a fresh parse follows once the editor is closed
        LaunchedEffect(tuoEditState.value) {
            // This also fires on first composition if no edit is open yet, so entering the
            // screen can trigger a reload too.
            if (tuoEditState.value == null) {
                // The reload runs in the screen-wide scope, not the effect's own, so a later
                // change of `tuoEditState` restarts the effect without cancelling a reload already
                // underway.
                coroutineScope.launch {
                    sharedScreenModel.reloadActiveFile(solfaScreenModel)
                }
            } else {
                screenSolfaContentSaveTuo(tuoEditState, coroutineScope, sharedScreenModel, solfaScreenModel)
            }
        }

        // Songs received through a deep link are loaded here; the callback is cleared on dispose.
        DisposableEffect(Unit) {
            screenSolfaContentDeepLink(sharedScreenModel, solfaScreenModel)
            SongReceivedDisposable()
        }

        DisposableEffect(Unit) {
            // Runs only when `Content` leaves composition; the body shown here just prints.
            onDispose {
                println("🔄 SYSTEM LIFECYCLE: Switching screens. Discarding active undo controller...")
            }
        }

        // Collect the states needed by the screen
        val activeFilePath = sharedScreenModel.activeFilePath.value

        // Collect the state flows
        val allowedStanzas by sharedScreenModel.allowedStanzas.collectAsState()
        val playlistStanzas by sharedScreenModel.playlistStanzas.collectAsState()
        val songBorderColorRaw by sharedScreenModel.songBorderColor.collectAsState()
        val hasSongBorder by sharedScreenModel.hasSongBorder.collectAsState()
        val playlistActive by sharedScreenModel.playlistActive.collectAsState()
        val nbStanzas by sharedScreenModel.nbStanzas.collectAsState()


        // Whether a file is being parsed
        val isParsing by sharedScreenModel.isParsing.collectAsState()

        // Once parsing is done, keep the stanza within the allowed ones and scroll back to the top
        LaunchedEffect(activeFilePath, nbStanzas, playlistStanzas, isParsing, stanza) {
            // `isParsing` is one of the keys, so the effect restarts when parsing ends.
            screenSolfaContentScroll(isParsing, stanza, activeFilePath, nbStanzas, playlistStanzas, sharedScreenModel, scrollState)
        }

        val drawerItems by sharedScreenModel.drawerItems.collectAsState()

        // Other files sharing the base name of the active file
        val altFiles : List<DrawerItem> = remember(activeFilePath, drawerItems) {
            // A blank path means no file is active, so there are no siblings to list.
            if (activeFilePath.isBlank()) return@remember emptyList<DrawerItem>()

            // Splitting on '/' and then on '\\' strips both Unix and Windows directories. For
            // example, "C:\\songs\\hymn-3.txt" becomes "hymn-3.txt" and then "hymn-3".
            val currentFileName = activeFilePath.substringAfterLast('/').substringAfterLast('\\')
            val currentNameNoExt = currentFileName.substringBeforeLast('.')

            // Base name and number of the active file
            val regex = Regex("^([a-zA-Z0-9]+)-(\\d+)(?:-(\\d+))?$")
            // The regex is anchored and allows only letters and digits before the first dash. A
            // name such as "my_song-2" therefore fails to match and yields an empty list.
            val currentInfo = parseFileInfo(regex, currentNameNoExt) ?: return@remember emptyList<DrawerItem>()

            // Map and filter only valid files belonging to the same base name
            drawerItems.mapNotNull { item ->
                val fileName = item.path.substringAfterLast('/').substringAfterLast('\\')
                val nameNoExt = fileName.substringBeforeLast('.')
                val info = parseFileInfo(regex, nameNoExt)
                // Items that `parseFileInfo` rejects are dropped, as are those whose first element
                // differs ignoring case. The active file itself is kept if it appears in
                // `drawerItems`.
                if (info != null && info.first.equals(currentInfo.first, ignoreCase = true)) {
                    item to info.second // Pair(DrawerItem, Occurrence Number)
                } else null
            }
                // Sort by the occurrence number
                .sortedBy { it.second }
                // Unwrap back to a clean list of items
                .map { it.first }
        }

        // The same `scrollState` goes to both the scaffold and `drawerContent`, so they see one
        // scroll position, the one reset by the effect above.
        MainScreenWithDrawer(
            solfaScreenModel,
            sharedScreenModel,
            qrCodeResult.value,
            scrollState,

        ) { paddingValues ->
            // Screen content inside the drawer scaffold
            drawerContent(
                hasSongBorder,
                songBorderColorRaw,
                scrollState,
                playlistActive,
                trailAlpha,
                activeFilePath,
                coroutineScope,
                sharedScreenModel,
                solfaScreenModel,
                isFullScreenEnabled,
                trailPoints,
                stanza,
                allowedStanzas,
                viewportHeight,
                gridTUOData,
                gridWidthPx,
                playlistStanzas,
                altFiles,
                missingMetadataModalMessage,
                paddingValues
            )
        }

    }

    /**
     * Splits a file name into a song ID and a count. The regex must define at least three
     * capture groups, because the destructuring reads groups one to three; for groups "A",
     * "12" and "3" the result is ("A-12", 3).
     */
    fun parseFileInfo(regex: Regex, fileNameWithoutExt: String): Pair<String, Int>? {
        // matchEntire requires the regex to cover the whole name, so a match on only part of
        // the name still returns null.
        val matchResult = regex.matchEntire(fileNameWithoutExt) ?: return null

        val (prefix, songNumber, altCountString) = matchResult.destructured

        val songId = "$prefix-$songNumber"
        // An empty or non-numeric third group, such as an optional group that took no part in
        // the match, yields 0 instead of failing.
        val altCount = altCountString.toIntOrNull() ?: 0

        return songId to altCount
    }

    /**
     * Assigning value swaps in a new list, and that assignment is what triggers recomposition
     * or redraw for readers.
     */
    fun setTrailPoints(trailPoints: MutableState<List<Offset>>, value: List<Offset>) {
        trailPoints.value = value
    }

    fun getPlaylistMessage(playlistMessage: MutableState<String?>): String? =
        playlistMessage.value

    fun setPlaylistMessage(playlistMessage: MutableState<String?>, s: String?) {
        playlistMessage.value = s
    }

    fun getSelectedPlaylist(selectedPlaylist: State<String>): String =
        selectedPlaylist.value

    fun getSongTitle(songTitle: State<String>): String = songTitle.value

    fun readPendingTuoEdit(tuoEditState: State<TUOEditState?>): TUOEditState? = tuoEditState.value

    /**
     * Reading value from a Compose State during composition or inside a draw block records the
     * read, so a later write to that state invalidates the reader; every read helper below
     * works the same way.
     */
    fun ScreenSolfa.readPlaylistActive(playlistActive: State<String?>): String? = playlistActive.value

    fun ScreenSolfa.readTrailPoints(trailPoints: MutableState<List<Offset>>): List<Offset> =
        trailPoints.value

    /**
     * Assigning value swaps in a new list, and that assignment is what triggers recomposition
     * or redraw for readers.
     */
    fun ScreenSolfa.writeTrailPoints(trailPoints: MutableState<List<Offset>>, value: List<Offset>) {
        trailPoints.value = value
    }

    fun ScreenSolfa.readQrCodeResult(qrCodeResult: MutableState<String?>): String? = qrCodeResult.value

    fun ScreenSolfa.writeQrCodeResult(qrCodeResult: MutableState<String?>, value: String?) {
        qrCodeResult.value = value
    }

    fun ScreenSolfa.readTuoEditState(tuoEditState: State<TUOEditState>): TUOEditState = tuoEditState.value

    fun ScreenSolfa.readIsFullScreenEnabled(isFullScreenEnabled: State<Boolean>): Boolean =
        isFullScreenEnabled.value

    fun ScreenSolfa.readPlaylistStanzas(
        playlistStanzas: State<List<Int>>
    ): List<Int> =
        playlistStanzas.value

    fun ScreenSolfa.readHasSongBorder(hasSongBorder: State<Boolean>): Boolean = hasSongBorder.value

    fun ScreenSolfa.readSongBorderColor(songBorderColor: State<Color>): Color = songBorderColor.value

    fun ScreenSolfa.readAllowedStanzas(allowedStanzas: State<List<Int>>): List<Int> =
        allowedStanzas.value

    fun ScreenSolfa.readDrawerItems(drawerItems: State<List<DrawerItem>>): List<DrawerItem> =
        drawerItems.value

    fun ScreenSolfa.readNbStanzas(nbStanzas: State<Int>): Int = nbStanzas.value

    fun ScreenSolfa.readIsParsing(isParsing: State<Boolean>): Boolean = isParsing.value

    fun ScreenSolfa.readScreenWidthPx(screenWidthPx: MutableState<Int>): Int = screenWidthPx.value

    fun ScreenSolfa.writeScreenWidthPx(screenWidthPx: MutableState<Int>, value: Int) {
        screenWidthPx.value = value
    }

    /**
     * The returned onDispose block is empty, so leaving the composition runs no cleanup for
     * that effect.
     */
    fun DisposableEffectScope.createDisposableEffectResult(): DisposableEffectResult = onDispose { }

    /**
     * Copies the measured layout width in pixels into the shared state, so readers of
     * screenWidthPx follow layout changes.
     */
    fun ScreenSolfa.writeScreenWidthFromCoordinates(
        screenWidthPx: MutableState<Int>,
        coordinates: LayoutCoordinates
    ) {
        writeScreenWidthPx(screenWidthPx, coordinates.size.width)
    }

    private fun readSongTitle(songTitle: State<String>): String = songTitle.value

    /**
     * Java serialization calls readResolve after reading an instance. Returning this keeps the
     * object just read.
     */
    @Throws(ObjectStreamException::class)
    private fun readResolve(): Any = this

    /**
     * Draws a bracket in the border color along the left edge: a full-height vertical line
     * plus top and bottom arms 150 dp long, with the right side left open. Nothing is drawn
     * when hasSongBorder is false.
     */
    private fun drawSongBorder(
        hasSongBorder: Boolean,
        songBorderColor: Color,
        drawScope: DrawScope
    ) {
        if (hasSongBorder) {
            // The dp values are converted with the draw scope's density, so at a density of 2
            // the stroke is 8 px wide and each arm is 300 px long.
            val strokeWidth = with(drawScope) { 4.dp.toPx() }

            // Longueur des traits horizontaux
            val borderLength = with(drawScope) { 150.dp.toPx() }

            // Ligne supérieure
            drawScope.drawLine(
                color = songBorderColor,
                start = Offset(0f, 0f),
                end = Offset(borderLength, 0f),
                strokeWidth = strokeWidth
            )
            // Bord gauche
            drawScope.drawLine(
                color = songBorderColor,
                start = Offset(0f, 0f),
                end = Offset(0f, drawScope.size.height),
                strokeWidth = strokeWidth
            )
            // Ligne inférieure
            drawScope.drawLine(
                color = songBorderColor,
                start = Offset(0f, drawScope.size.height),
                end = Offset(borderLength, drawScope.size.height),
                strokeWidth = strokeWidth
            )
        }
    }

    /**
     * Paints the recorded trail as dashed, round-capped segments between consecutive points,
     * and fades it by trailAlpha as that value animates toward zero.
     */
    private fun drawTrail(
        trailAlpha: Animatable<Float, *>,
        playlistActive: String?,
        trailPoints: MutableState<List<Offset>>,
        hasSongBorder: Boolean,
        songBorderColor: Color,
        drawScope: DrawScope
    ) {
        // All three conditions must hold: a non-null active playlist, at least two points to
        // form a segment, and an alpha above zero. With n points, n - 1 segments are drawn.
        if (playlistActive != null && trailPoints.value.size > 1 && trailAlpha.value > 0f) {
            // The border color is reused when the border is on. Each segment is drawn at half
            // the animated alpha, so a trailAlpha of 0.4 gives 0.2. Dashes are 15 px on and 15
            // px off, and each segment starts its own pattern at phase 0, so the dashes
            // restart at every point.
            val baseColor = if (hasSongBorder) {
                songBorderColor
            } else {
                Color.Blue // Couleur par défaut si hasSongBorder est faux
            }
            // Draw lines connecting the recorded trail points
            for (i in 0 until trailPoints.value.size - 1) {
                // Applique l'alpha de l'animation de disparition
                drawScope.drawLine(
                    color = baseColor.copy(alpha = 0.5f * trailAlpha.value), // Ajout du facteur d'alpha
                    start = trailPoints.value[i],
                    end = trailPoints.value[i + 1],
                    strokeWidth = with(drawScope) { 6.dp.toPx() },
                    cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(
                            15f,
                            15f
                        ), 0f
                    )
                )
            }
        }
    }

    /**
     * Apart from the remembered box width and playlist message, all state is hoisted into
     * parameters. The caller therefore owns the scroll, trail and grid state. This function
     * only reads them, or writes back measured sizes and trail points.
     */
    @Composable
    private fun drawerContent(
        hasSongBorder: Boolean,
        songBorderColor: Color,
        scrollState: ScrollState,
        playlistActive: String?,
        trailAlpha: Animatable<Float, AnimationVector1D>,
        activeFilePath: String,
        coroutineScope: CoroutineScope,
        sharedScreenModel: SharedScreenModel,
        solfaScreenModel: SolfaScreenModel,
        isFullScreenEnabled: Boolean,
        trailPoints: MutableState<List<Offset>>,
        stanza: Int,
        allowedStanzas: List<Int>,
        viewportHeight: MutableState<Int>,
        gridTUOData: GridTUOData,
        gridWidthPx: MutableState<Int>,
        playlistStanzas: List<Int>,
        altFiles: List<DrawerItem>,
        missingMetadataModalMessage: String?,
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
                    drawSongBorder(hasSongBorder, songBorderColor, this)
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
            val scrollInsets = if (isFullScreenEnabled) {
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
                        viewportHeight.value = coordinates.size.height
                    }
                    .verticalScroll(scrollState)
                    .windowInsetsPadding(scrollInsets)
                    .drawBehind {
                        // The State values are read inside the draw block, so a change in
                        // trailAlpha or the other inputs redraws this layer without recomposing
                        // the Column.
                        drawTrail(trailAlpha, playlistActive, trailPoints, hasSongBorder, songBorderColor, this)
                    }
                    // ── Drag gesture: for scroll/trail ────────────────────────────────────
                    // The keys restart the drag detector whenever the Box width, the active
                    // file, the current stanza or the allowed stanza list changes, so its
                    // coroutine never runs with old values. screenWidthPx is 0 until the Box
                    // is first laid out, and the first real width causes one restart.
                    .pointerInput(screenWidthPx.value, activeFilePath, stanza, allowedStanzas,
                        block = TrailPointerInput(coroutineScope, sharedScreenModel, solfaScreenModel, scrollState, trailAlpha, trailPoints, screenWidthPx))
                ,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start
                ) {
                    // These collectAsState calls recompose the header whenever the shared model's
                    // measure, title, key or favourites flow emits.
                    val measureString by sharedScreenModel.measure.collectAsState()
                    val songTitleState = sharedScreenModel.songTitle.collectAsState()
                    val songTitle by songTitleState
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
                    // and starts a fresh delay. Setting the message to null restarts the effect
                    // with nothing to do.
                    LaunchedEffect(playlistMessage.value) {
                        clearPlaylistMessageAfterDelay(playlistMessage)
                    }
                    val selectedPlaylistState = sharedScreenModel.selectedPlaylist.collectAsState()
                    val selectedPlaylist by selectedPlaylistState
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
                                togglePlaylist(isInPlaylist, sharedScreenModel, activeFilePath, selectedPlaylistState, playlistMessage, songTitleState)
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
                            val sTitle = if (playlistStanzas.isNotEmpty())"${songTitle}: ${playlistStanzas.joinToString(", ")}"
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
                                Text(
                                    text = songKey,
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
                                    text = "Stanza: ${stanza}",
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // The weighted Spacer takes all the leftover row width, pushing
                                // the action buttons to the right edge.
                                Spacer(modifier = Modifier.weight(1f))
                                // hasPath is false when activeFilePath is blank.
                                SongActionButtons(
                                    isFavorite = isFavorite,
                                    isInPlaylist = isInPlaylist,
                                    enabled = activeFilePath.isNotBlank(),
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
                            val sTitle = if (playlistStanzas.isNotEmpty())"${songTitle}: ${playlistStanzas.joinToString(", ")}"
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
                            Text(
                                text = songKey,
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
                                text = "Stanza: ${stanza}",
                                style = MaterialTheme.typography.bodyLarge
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            SongActionButtons(
                                isFavorite = isFavorite,
                                isInPlaylist = isInPlaylist,
                                enabled = activeFilePath.isNotBlank(),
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
                    // onGridWidthMeasured, and the caller's state stores it. That value comes back as
                    // gridWidthPx on the next composition.
                    LazyVerticalGridTUO(
                        viewModel = gridTUOData,
                        gridWidthPx = gridWidthPx.value,
                        sharedScreenModel = sharedScreenModel,
                        onGridWidthMeasured = { gridWidthPx.value = it }
                    )
                    // The source editor receives both models and sits below the grid in the same
                    // scrolling column.
                    EditSourceCompose(sharedScreenModel, solfaScreenModel)

                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {

                        AltFilesRow(sharedScreenModel, altFiles, activeFilePath, solfaScreenModel)
                    }
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth(.75f)
                            .padding(start = 8.dp, top = 8.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        SolfaFlowContent(sharedScreenModel, coroutineScope, scrollState, stanza)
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
                            PrevLabelText(prevPathLabel)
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
                            NextLabelText(nextPathLabel)
                        }
                    }
                }
            }
            // Placed in the outer Box rather than the scrolling Column, so it stays pinned to the
            // right edge while reflecting scrollState.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scrollState),
                modifier = Modifier.align(Alignment.CenterEnd)
            )
            // The dialog is composed for as long as missingMetadataModalMessage holds a non-null
            // text. It has no title and only an OK button.
            val modalMessage = missingMetadataModalMessage
            if (modalMessage != null) {
                // A dismiss request (outside tap or back) and the OK button both call
                // dismissMissingMetadataModal. The dialog leaves the screen only once the model's
                // message state turns null.
                val onDismissRequest: () -> Unit = remember(sharedScreenModel) { {
                    sharedScreenModel.dismissMissingMetadataModal()
                } }
                AlertDialog(
                    onDismissRequest = onDismissRequest,
                    confirmButton = { MissingMetadataDismissButton(sharedScreenModel) },
                    text = { ModalMessageText(modalMessage) }
                )
            }
        }
    }

    // Favourite and playlist toggle buttons, side by side.
    @Composable
    private fun SongActionButtons(
        isFavorite: Boolean,
        isInPlaylist: Boolean,
        enabled: Boolean,
        onFavorite: () -> Unit,
        onTogglePlaylist: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // Both buttons share one enabled flag, so they are disabled together.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The border turns to the theme's error colour only while isFavorite is true.
            // Otherwise it is the outline colour at half opacity.
            OutlinedIconButton(
                onClick = onFavorite,
                enabled = enabled,
                modifier = Modifier.size(36.dp),
                border = BorderStroke(
                    1.dp,
                    if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline.copy(
                        alpha = 0.5f
                    )
                )
            ) {
                favoriteIcon(isFavorite)
            }

            // This border stays the same in both states, so the icon alone shows playlist
            // membership.
            OutlinedIconButton(
                onClick = onTogglePlaylist,
                enabled = enabled,
                modifier = Modifier.size(36.dp),
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                )
            ) {
                playlistIcon(isInPlaylist)
            }
        }
    }

    // Icon of the favorite button: filled and red when the song is a favorite
    @Composable
    private fun favoriteIcon(isFavorite: Boolean) {
        // The description names the opposite of the current state, so true gives the text for
        // removing from favorites and false the text for adding.
        Icon(
            imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = if (isFavorite) "Retirer des favoris" else "Ajouter aux favoris",
            modifier = Modifier.size(20.dp),
            tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
    }

    // Icon of the playlist button: remove when the song is in the playlist, add otherwise
    @Composable
    private fun playlistIcon(isInPlaylist: Boolean) {
        // Uses the same 20 dp size and error-or-primary tint rule as the favorite icon; only the
        // add image is the auto-mirrored variant, which flips in right-to-left layouts.
        Icon(
            imageVector = if (isInPlaylist) Icons.Default.PlaylistRemove
                           else Icons.AutoMirrored.Filled.PlaylistAdd,
            contentDescription = if (isInPlaylist) "Retirer de la playlist" else "Ajouter à la playlist",
            modifier = Modifier.size(20.dp),
            tint = if (isInPlaylist) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
    }

    @Composable
    private fun FlowRowScope.SolfaFlowContent(
        sharedScreenModel: SharedScreenModel,
        coroutineScope: CoroutineScope,
        scrollState: ScrollState,
        stanza: Int,
    ) {
        val nbStanzas: Int by sharedScreenModel.nbStanzas.collectAsState()
        // Draws one button per stanza, numbered from 1, so a count of 3 gives buttons 1, 2 and 3;
        // a count of 0 draws none.
        repeat(nbStanzas) { index ->
            val value: Int = index + 1
            // The button for the stanza already shown is disabled, so with stanza 2 only buttons 1
            // and 3 can be clicked.
            MGButton(
                (
                    {
                        // The model gets the new stanza first, and the scroll is then launched on
                        // the given coroutine scope rather than run inside the click handler.
                        sharedScreenModel.setStanza(value)
                        coroutineScope.launch { scrollToStart(scrollState = scrollState) }
                    }
                ),
                modifier = Modifier.padding(horizontal = 4.dp),
                enabled = value != stanza,
                content = { Text(value.toString()) }
            )
        }

        // Author, composer and rhythm are each read as state, but they are drawn as author in
        // italics, then rhythm, then composer.
        val songAuthor: String by sharedScreenModel.songAuthor.collectAsState()
        val songComposer: String by sharedScreenModel.songComposer.collectAsState()
        val songRhythm: String by sharedScreenModel.songRhythm.collectAsState()
        Text(
            text = songAuthor,
            fontStyle = FontStyle.Italic
        )
        Text(text = songRhythm)
        Text(text = songComposer)
    }

    @Composable
    private fun RowScope.PrevLabelText(prevLabel: String) {
        Text(text = prevLabel)
    }

    @Composable
    private fun RowScope.NextLabelText(nextLabel: String) {
        Text(text = nextLabel)
    }

    @Composable
    private fun MissingMetadataDismissButton(sharedScreenModel: SharedScreenModel) {
        // A click only asks the model to dismiss the modal.
        TextButton(
            onClick = { sharedScreenModel.dismissMissingMetadataModal() },
            content = { Text("OK") }
        )
    }

    @Composable
    private fun ModalMessageText(modalMessage: String) {
        Text(
            text = modalMessage,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * Ignores the Boolean the toggle reports and flips the mode inside the model, so the new state
     * always comes from the model and not from the button. The FAB's edit mode follows it on.
     */
    private fun onEditModeToggled(sharedScreenModel: SharedScreenModel, checked: Boolean) {
        sharedScreenModel.toggleSourceMode()
        sharedScreenModel.toggleEditorMode(sharedScreenModel.sourceModeState.value)
    }

    @Composable
    private fun EditModeIcon(isEditMode: Boolean) {
        // Edit mode shows a check tinted ColorPrefixB, and any other mode shows a gray code icon.
        Icon(
            imageVector = if (isEditMode) Icons.Filled.Check else Icons.Filled.Code,
            contentDescription = "Mode édition",
            tint = if (isEditMode) ColorPrefixB else Color.Gray
        )
    }

    @Composable
    private fun FilterLabel(label: String, isSelected: Boolean) {
        Text(text = label, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
    }

    @Composable
    private fun FlowRowScope.AltFilesRow(
        sharedScreenModel: SharedScreenModel,
        altFiles: List<DrawerItem>,
        activeFilePath: String,
        solfaScreenModel: SolfaScreenModel
    ) {
        val isEditMode = sharedScreenModel.sourceModeState.value

        IconToggleButton(
            checked         = isEditMode,
            onCheckedChange = remember(sharedScreenModel) { { onEditModeToggled(sharedScreenModel, it) } },
            modifier        = Modifier.size(40.dp)
        ) { EditModeIcon(isEditMode) }

        // The chord row (degrees or chord names above each grid row), on or off like the source view.
        val isHarmonyView by sharedScreenModel.harmonyView.collectAsState()
        IconToggleButton(
            checked         = isHarmonyView,
            onCheckedChange = sharedScreenModel::toggleHarmonyMode,
            modifier        = Modifier.size(40.dp)
        ) {
            Icon(Icons.Filled.LibraryMusic, contentDescription = "Accords",
                tint = if (isHarmonyView) ColorPrefixB else Color.Gray)
        }

        // Chips appear only when there are at least two files, so with zero or one file the row holds
        // just the toggle.
        if (altFiles.size > 1) {
            altFiles.forEachIndexed { index, item ->
                val isSelected = item.path == activeFilePath
                FilterChip(
                    selected = isSelected,
                    onClick = {
                        if (!isSelected) {
                            sharedScreenModel.reset()
                            solfaScreenModel.loadFromFile(item.path)
                        }
                    },
                    label = {
                        FilterLabel("Feu ${index + 1}", isSelected)
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.secondary,
                        selectedLabelColor     = MaterialTheme.colorScheme.onSecondary
                    )
                )
            }
        }
    }

}

/**
 * Logs the item, then stores false in the shared menu state, so every reader of that state
 * recomposes with the menu closed.
 */
private fun onContextItemClicked(showContextualMenu: MutableState<Boolean>, item: String) {
    println("Clicked: $item")
    showContextualMenu.value = false
}

private fun readMeasureString(measureString: State<String>): String = measureString.value

private fun readSongKey(songKey: State<String>): String = songKey.value

private fun readFavItems(favItems: State<List<DrawerItem>>): List<DrawerItem> =
    favItems.value

private fun readPlaylistMessage(playlistMessage: MutableState<String>): String =
    playlistMessage.value

private fun writePlaylistMessage(playlistMessage: MutableState<String>, s: String) {
    playlistMessage.value = s
}

private fun readSelectedPlaylist(selectedPlaylist: State<String>): String =
    selectedPlaylist.value

private fun readPlaylistsUi(playlistsUi: State<List<PlaylistUi>>): List<PlaylistUi> =
    playlistsUi.value

/**
 * Writes the new pixel width into the MutableState, which readers of gridWidthPx pick up on their
 * next recomposition.
 */
private fun onGridWidthChanged(gridWidthPx: MutableState<Int>, newWidthPx: Int) {
    gridWidthPx.value = newWidthPx
}
