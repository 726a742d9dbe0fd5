/*
 * Builds the app's main screen: a modal navigation drawer (song list and menu) around a scaffold
 * with the top bar (search field or song title, transposition), the floating action buttons
 * (edit, grid, search, share, MIDI controls) and a body that stacks the song content, the QR code
 * sheet, the new-partition form, the search results and the keyboards. Almost all state comes from
 * the shared screen model's flows, collected here so any change recomposes the screen, and user
 * actions are sent back to that model or to the solfa model.
 */
package mg.dot.pelvoro.ui


import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import mg.dot.pelvoro.ScreenTranspose
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Abc
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShareLocation
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled._123
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.getPlatform
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.pdf.PrintSettings
import mg.dot.pelvoro.pdf.defaultPrintSettings
import mg.dot.pelvoro.pdf.rememberPdfExportAction
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.solfa.Transpose
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Zero-width split points between a non-digit and a digit in either order, so splitting "abc12d"
 * gives "abc", "12" and "d".
 */
internal val NATURAL_SPLIT_REGEX = "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)".toRegex()

// Contrôleur du mode plein écran ; sans fournisseur, il ne fait rien
val LocalFullscreenController: ProvidableCompositionLocal<(Boolean) -> Unit> =
    staticCompositionLocalOf { { _: Boolean -> } }

/**
 * The caller supplies the scroll state used by the song view and the composable shown in normal
 * mode, which receives the scaffold's inner padding.
 */
@Composable
fun MainScreenWithDrawer(
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    qrCodeResult: String,
    solfaScrollState: ScrollState,
    content: @Composable (PaddingValues) -> Unit
) {

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // The three dialog flags are passed as MutableState objects to both the drawer menu and the
    // dialog host, so either side can raise or clear them.
    var showSettingsDialog = remember { mutableStateOf(false) }
    var showAboutDialog = remember { mutableStateOf(false) }
    var showPlaylistDialog = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    val items = sharedScreenModel.drawerItems.collectAsState()
    val songTitle = sharedScreenModel.songTitle.collectAsState().value
    val filteredSongs = sharedScreenModel.filteredSongs.collectAsState()
    val key = sharedScreenModel.songKey.collectAsState().value
    val measure = sharedScreenModel.measure.collectAsState().value
    val stanza = sharedScreenModel.stanza.collectAsState().value
    val nbStanza = sharedScreenModel.nbStanzas.collectAsState().value
    val author = sharedScreenModel.songAuthor.collectAsState().value
    val composer = sharedScreenModel.songComposer.collectAsState().value
    val rhythm = sharedScreenModel.songRhythm.collectAsState().value

    // This scroll state goes to the top bar title, while the song view receives the caller's
    // solfaScrollState.
    val drawerScrollState = rememberScrollState()

    val activePath = Solfa.currentFile
    val isSearchActive = sharedScreenModel.showSearchMenu.collectAsState()

    val focusRequester = remember { FocusRequester() }
    val isExpanded = sharedScreenModel.expandedFAB.collectAsState()
    val showMidiCtrl = sharedScreenModel.showMidiCtrl.collectAsState()

    val isShareExpanded = remember { mutableStateOf(false) }

    //MIDI Player sy ny Lirainy Observer
    val isPlay = sharedScreenModel.isPlay.collectAsState()
    val isPos = sharedScreenModel.isPos.collectAsState()
    val currentPos = sharedScreenModel.currentPos.collectAsState()
    val duration = sharedScreenModel.duration.collectAsState()
    val midiFile = "whawyd3.mid"

    val refreshTrigger = remember { mutableStateOf(0) }

    // Volume level control
    val volumeLevel = sharedScreenModel.volumeLevel.collectAsState()
    val player = sharedScreenModel.mediaPlayer

    // Mise à jour de la progression toutes les 100 ms pendant la lecture
    LaunchedEffect(isPlay.value, isPos.value) {
        // LaunchedEffect restarts whenever play or position state changes, which cancels this
        // endless loop; it polls progress every 100 ms only while playing and no position change
        // is in progress.
        if (isPlay.value && !isPos.value) {
            while (true) {
                sharedScreenModel.updateProgress()
                delay(100)
            }
        }
    }

    // Fullscreen state
    val isFullScreen = sharedScreenModel.isFullScreen.collectAsState()
    val toggleFullScreen = LocalFullscreenController.current

    // IME visibility observation
    val imeInsets = WindowInsets.ime.asPaddingValues()
    // The IME inset has a non-zero bottom padding only while the on-screen keyboard is shown.
    val isImeVisible = imeInsets.calculateBottomPadding() > 0.dp

    // STRATEGY:
    // - If IME is visible: always bypass fullscreen (revert to normal)
    // - If search WAS active and just closed: restore fullscreen
    LaunchedEffect(isFullScreen.value, isSearchActive.value, isImeVisible) {
        // Nothing is applied while the keyboard is up; because the keyboard state is one of the
        // keys, the effect runs again once the keyboard hides and the current fullscreen value is
        // applied then.
        if (!isImeVisible) {
            // IME is hidden: apply fullscreen as usual
            toggleFullScreen(isFullScreen.value)
        }
    }


    // --- Logique d'observation du contenu ---
    val rawContent = sharedScreenModel.fileContent.value ?: ""

    // Keyed on Unit, this runs once when the screen enters composition, using the content seen on
    // that first pass; it loads the default MIDI song only if that content was empty.
    LaunchedEffect(Unit) {
        if (rawContent == "") {
            sharedScreenModel.loadNewSong(midiFile)
        }
    }

    val isEditMode = sharedScreenModel.modeEditor.collectAsState()
    val createMode = sharedScreenModel.createMode.collectAsState()

    val shouldCloseDrawer = isEditMode.value || createMode.value

    // The effect is keyed on the combined flag, so it runs only when edit or create mode switches
    // on or off, and it closes the drawer only when one of them is active.
    LaunchedEffect(shouldCloseDrawer) {
        if (isEditMode.value || createMode.value) {
            drawerState.close()
        }
    }

    val activePathValue = sharedScreenModel.activeFilePath.value
    // Keeps the text after the last slash, so "/songs/hymn.sf" gives "hymn.sf"; a path without a
    // slash is kept whole.
    val fileName = activePathValue.substringAfterLast('/')
    val displayTitle = sharedScreenModel.songTitle.value

    // --- Préparation intelligente du buffer ---
    val originalPath = remember(displayTitle) {
        if (activePathValue.contains("_tmp") || activePathValue.contains("/tmp/")) {
            // Fichier temporaire : le chemin actif est gardé tel quel
            activePathValue
        } else {
            // Si c'est le vrai fichier
            activePathValue
        }
    }

    val fileContent = sharedScreenModel.fileContent.value ?: ""
    // Editable buffer for the code editor; it is remembered once and then kept in step with the
    // loaded content by the effect below.
    val codeContent = remember {
        mutableStateOf(fileContent ?: "")
    }

    // Each time the loaded content changes, the buffer is overwritten, so unsaved edits are
    // replaced when a new file arrives.
    LaunchedEffect(fileContent) {
        codeContent.value = fileContent
    }

    // The source the editor started from, restored by the undo button.
    val sourceContent = fileContent

    // The returned launcher is called with a suggested file name; the path the user picks is
    // handed to the save flow together with the active file's path.
    val saveLauncher = rememberFileSaveLauncher { chosenPath ->
        saveToChosenPath(scope, activePathValue, solfaScreenModel, chosenPath)
    }
    val isVisible = sharedScreenModel.isQRCodeVisible.value
    val displayResult = sharedScreenModel.qrData.value

    val interactionSource = remember { MutableInteractionSource() }

    // Drawer items are reloaded every time the drawer becomes open, whether it was opened by a
    // gesture or from a button.
    LaunchedEffect(drawerState.isOpen) {
        if (drawerState.isOpen) {
            sharedScreenModel.loadItems()
        }
    }

    val density = LocalDensity.current
    val keyboardHeightDp = remember { mutableStateOf(0.dp) }


    // --- GESTION DU BACK BUTTON MAGASINA ---
    // Desktop: Escape does what the Android back press did. As with stacked back handlers, the
    // last one registered (the drawer) wins, then the FAB menu, the QR code, the MIDI panel and
    // the search.
    val onBackPressed: () -> Boolean = {
        when {
// 5. Le Drawer (Menu Bika)
            drawerState.isOpen -> {
                // Closing the drawer is a suspending animation, so it must run inside the coroutine scope.
                scope.launch { drawerState.close() }
            }
// 4. Le menu FAB (Fermeture de l'expansion)
// On l'active seulement si le MIDI est caché
            !showMidiCtrl.value && isExpanded.value -> {
                // Enabled only while the FAB menu is expanded, so flipping the value collapses it.
                sharedScreenModel.setExpandedFAB(!isExpanded.value)
            }
// 3. Le QR code (Fermeture de l'affichage)
            isVisible -> {
                // Both calls run so the QR display is toggled and its data hidden together, matching the
                // dismiss action of the QR screen below.
                sharedScreenModel.toggleQRCodeVisibility()
                sharedScreenModel.hideQRCode()
            }
// 2. Le contrôleur MIDI (Fermeture de l'overlay)
            showMidiCtrl.value -> {
                sharedScreenModel.setMidiCtrl(false)
            }
// 1. La recherche (Fermeture de la barre)
            isSearchActive.value -> {
                // Enabled only while the search bar is shown, so a back press hides the search
                // and, like the search button's close, clears its text.
                sharedScreenModel.showSearchMenu(false)
                sharedScreenModel.updateSearchTxt("")
            }
        }
        drawerState.isOpen || isExpanded.value || isVisible || showMidiCtrl.value || isSearchActive.value
    }

    // Observation dynamique des playlists depuis le screen model
    val playlistActive = sharedScreenModel.playlistActive.collectAsState()
    // Détermine si les gestes sont autorisés (true = autorisé, false = verrouillé)
    val gesturesAllowed = playlistActive.value == null

    // The drawer menu gets the same dialog flags as the dialog host at the end, so picking a menu
    // entry can open a dialog.
    ModalNavigationDrawer(
        gesturesEnabled = gesturesAllowed,
        drawerState = drawerState,
        modifier = Modifier.onPreviewKeyEvent { event ->
            event.type == KeyEventType.KeyDown && event.key == Key.Escape && onBackPressed()
        },
        drawerContent = {
            drawerSheetContent(
                solfaScreenModel, sharedScreenModel, activePath, drawerState, scope, items, midiFile,
                showSettingsDialog, showPlaylistDialog, showAboutDialog
            )
        }
    ) {
        mainScreenWithDrawerContent(
            scope = scope,
            solfaScreenModel = solfaScreenModel,
            sharedScreenModel = sharedScreenModel,
            songTitle = songTitle,
            measure = measure,
            stanza = stanza,
            nbStanzas = nbStanza,
            songKey = key,
            songAuthor = author,
            songComposer = composer,
            songRhythm = rhythm,
            items = items,
            drawerState = drawerState,
            isSearchActive = isSearchActive,
            showSettingsDialog = showSettingsDialog,
            showAboutDialog = showAboutDialog,
            showPlaylistDialog = showPlaylistDialog,
            midiFile = midiFile,
            focusRequester = focusRequester,
            fullscreenController = toggleFullScreen,
            isFullScreenEnabled = isFullScreen,
            scrollState = drawerScrollState,
            sharedInteractionSource = interactionSource,
            isQrVisible = isVisible,
            fileContent = fileContent,
            saveLauncher = saveLauncher,
            fileName = fileName,
            isExpanded = isExpanded,
            showMidiCtrl = showMidiCtrl,
            player = player,
            solfaScrollState = solfaScrollState,
            isEditMode = isEditMode,
            isShareExpanded = isShareExpanded,
            sourceContent = sourceContent,
            codeContent = codeContent,
            originalPath = originalPath,
            refreshTrigger = refreshTrigger,
            isPos = isPos,
            currentPos = currentPos,
            volumelevel = volumeLevel,
            duration = duration,
            content = content,
            createMode = createMode,
            density = density,
            qrData = displayResult,
            filteredSongs = filteredSongs,
            keyboardHeightDp = keyboardHeightDp,
        )
    }
}

// ---- drawer sheet (DrawerUI.8) ----

private fun saveToChosenPath(
    scope: CoroutineScope,
    currentActiveFilePath: String?,
    solfaScreenModel: SolfaScreenModel,
    chosenPath: String?,
) {
    // A null chosenPath, such as a dismissed picker, launches nothing. Otherwise the save runs on
    // Dispatchers.IO, so the file work stays off the calling thread.
    if (chosenPath != null) {
        scope.launch(Dispatchers.IO) {
            SaveLauncherSuspend(currentActiveFilePath.orEmpty(), solfaScreenModel, chosenPath)()
        }
    }
}

private fun onDrawerSongChange(sharedScreenModel: SharedScreenModel, midiFile: String?, newSong: String) {
    // Loads midiFile's string form through the shared model each time the drawer reports a song
    // change.
    sharedScreenModel.loadNewSong(midiFile.toString())
}


@Composable
private fun drawerSheetContent(
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    currentActivePath: String,
    drawerState: DrawerState,
    scope: CoroutineScope,
    items: State<List<DrawerItem>>,
    midiFile: String?,
    showSettingsDialog: MutableState<Boolean>,
    showPlaylistDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
) {
    // Each of the three menu callbacks only passes true with one dialog flag. Opening a dialog is
    // therefore a state change that takes effect on the next recomposition.
    SimpleDrawerContent(
        items = items.value,
        solfaScreenModel = solfaScreenModel,
        sharedScreenModel = sharedScreenModel,
        currentFilePath = currentActivePath,
        drawerState = drawerState,
        scope = scope,
        onSongChange = { newSong ->
            onDrawerSongChange(sharedScreenModel, midiFile, newSong)
        },
        onSettings = { showSettingsDialog.value = true },
        onPlaylist = { showPlaylistDialog.value = true },
        onAbout = { showAboutDialog.value = true }
    )
}

private fun MutableState<Boolean>.onPrintSettingsConfirmed(pdfExportAction: (PrintSettings) -> Unit, settings: PrintSettings) {
    // The print settings dialog is hidden before the export callback runs, so the flag is already
    // false when the export starts.
    value = false
    pdfExportAction(settings)
}

private fun CoroutineScope.onPlaylistSelected(sharedScreenModel: SharedScreenModel, selected: String) {
    // Each playlist operation starts its own coroutine on the caller's scope, and none is joined.
    // Two quick actions can therefore overlap and finish in either order.
    launch { selectPlaylistTask(sharedScreenModel, selected) }
}

private fun CoroutineScope.onPlaylistCreated(sharedScreenModel: SharedScreenModel, newName: String) {
    launch { createPlaylistTask(sharedScreenModel, newName) }
}

private fun CoroutineScope.onPlaylistRenamed(sharedScreenModel: SharedScreenModel, oldName: String, newName: String) {
    launch { RenamePlaylistSuspend(sharedScreenModel, oldName, newName)() }
}

private fun CoroutineScope.onPlaylistDeleted(sharedScreenModel: SharedScreenModel, playlistName: String) {
    launch { DeletePlaylistSuspend(sharedScreenModel, playlistName)() }
}

private fun CoroutineScope.onPlaylistOpened(
    sharedScreenModel: SharedScreenModel,
    selectedPlaylist: State<String>,
    showPlaylistDialog: MutableState<Boolean>,
    updatedRawText: String,
) {
    // selectedPlaylist and showPlaylistDialog go in as holders rather than values. Anything
    // savePlaylistAndHideDialog reads from them is their value at that moment, not when the callback fired.
    launch { savePlaylistAndHideDialog(sharedScreenModel, updatedRawText, selectedPlaylist, showPlaylistDialog) }
}

private fun CoroutineScope.onPlaylistPlayed(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    selectedPlaylist: State<String>,
    items: State<List<DrawerItem>>,
    showPlaylistDialog: MutableState<Boolean>,
    updatedRawText: String,
) {
    // Does the same as the plain save above, but also hands over solfaScreenModel, midiFile and
    // the drawer items, then starts the playlist on its first song.
    launch {
        loadPlaylistAndHideDialog(sharedScreenModel, updatedRawText, solfaScreenModel, midiFile, selectedPlaylist, items, showPlaylistDialog)
    }
}

private fun CoroutineScope.onPlaylistShared(
    sharedScreenModel: SharedScreenModel,
    drawerState: DrawerState,
    selectedPlaylist: State<String>,
    item: String,
) {
    // The playlist dialog shares the selected playlist, so the QR code is built from the
    // selectedPlaylist holder.
    launch { selectAndShowPlaylistQr(sharedScreenModel, drawerState, selectedPlaylist) }
}

// ---- body host (DrawerUI.13) ----

// Main-screen content inside the drawer: dialogs, playlist state, search keyboard state and layout host.
@Composable
private fun mainScreenWithDrawerContent(
    scope: CoroutineScope,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    songTitle: String,
    measure: String,
    stanza: Int,
    nbStanzas: Int,
    songKey: String,
    songAuthor: String,
    songComposer: String,
    songRhythm: String,
    items: State<List<DrawerItem>>,
    drawerState: DrawerState,
    isSearchActive: State<Boolean>,
    showSettingsDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>,
    showPlaylistDialog: MutableState<Boolean>,
    midiFile: String,
    focusRequester: FocusRequester,
    fullscreenController: (Boolean) -> Unit,
    isFullScreenEnabled: State<Boolean>,
    scrollState: ScrollState,
    sharedInteractionSource: MutableInteractionSource,
    isQrVisible: Boolean,
    fileContent: String,
    saveLauncher: FileSaveLauncher,
    fileName: String,
    isExpanded: State<Boolean>,
    showMidiCtrl: State<Boolean>,
    player: FMediaPlayer?,
    solfaScrollState: ScrollState,
    isEditMode: State<Boolean>,
    isShareExpanded: MutableState<Boolean>,
    sourceContent: String,
    codeContent: MutableState<String>,
    originalPath: String,
    refreshTrigger: MutableState<Int>,
    isPos: State<Boolean>,
    currentPos: State<Float>,
    volumelevel: State<Float>,
    duration: State<Float>,
    content: @Composable (PaddingValues) -> Unit,
    createMode: State<Boolean>,
    density: Density,
    qrData: SharedScreenModel.QRData?,
    filteredSongs: State<List<DrawerItem>>,
    keyboardHeightDp: MutableState<Dp>,
) {
    // Only this function owns this flag, and the layout receives it so it can open the dialog;
    // dismissing the dialog sets it back to false.
    val showPrintSettings = remember { mutableStateOf(false) }
    val pdfExportAction = rememberPdfExportAction(
        scope,
        solfaScreenModel.fileRepository,
        sharedScreenModel.currentGridData,
        songTitle,
        measure,
        stanza,
        nbStanzas,
        songKey,
        songAuthor,
        songComposer,
        songRhythm,
    )
    // The platform is matched by name prefix; the result goes to Settings and to the layout, and
    // decides whether the keyboard effect below hides the system keyboard.
    val isAndroid = getPlatform().name.startsWith("Android")

    if (showPrintSettings.value) {
        // The dialog's initial settings come from defaultPrintSettings() on every composition
        // while it is visible, and confirmation is handed to onPrintSettingsConfirmed together
        // with the export action built above.
        PrintSettingsDialog(
            printSettings = defaultPrintSettings(),
            totalStanza = nbStanzas,
            onDismiss = { showPrintSettings.value = false },
            onConfirm = { settings ->
                showPrintSettings.onPrintSettingsConfirmed(
                    pdfExportAction = pdfExportAction,
                    settings = settings,
                )
            },
        )
    }
    // Settings receives the holder, so its dropdown can open and close.
    val expandedDropdown = remember { mutableStateOf(false) }
    if (showSettingsDialog.value) {
        Settings(
            sharedScreenModel,
            { showSettingsDialog.value = false },
            expandedDropdown,
            isAndroid
        )
    }
    if (showAboutDialog.value) {
        AboutDialog(
            onDismiss = { showAboutDialog.value = false },
        )
    }
    // Load the playlists once.
    LaunchedEffect(Unit) {
        // The Unit key never changes, so this runs once each time the function enters composition
        // and not on later recompositions.
        sharedScreenModel.loadPlaylists()
    }

    // ── Playlist local dialog ─────────────────────────────────────────────
    val playlistNames = sharedScreenModel.playlistNames.collectAsState()
    val selectedPlaylist = sharedScreenModel.selectedPlaylist.collectAsState()
    val currentPlaylistRawText = sharedScreenModel.currentPlaylistRawText.collectAsState()

    // Every playlist callback forwards to an extension on the caller's scope, so coroutines
    // started from the dialog follow the lifetime of that scope.
    if (showPlaylistDialog.value) {
        PlaylistDialog(
            playlistNames = playlistNames.value,
            selectedPlaylist = selectedPlaylist.value,
            onSelect = { name -> scope.onPlaylistSelected(sharedScreenModel, name) },
            onCreate = { name -> scope.onPlaylistCreated(sharedScreenModel, name) },
            onRename = { oldName, newName -> scope.onPlaylistRenamed(sharedScreenModel, oldName, newName) },
            onDelete = { name -> scope.onPlaylistDeleted(sharedScreenModel, name) },
            currentPlaylistRawText = currentPlaylistRawText.value,
            allItems = items.value,
            onPreview = {},
            onOpen = { name ->
                scope.onPlaylistOpened(sharedScreenModel, selectedPlaylist, showPlaylistDialog, name)
            },
            onPlay = { name ->
                scope.onPlaylistPlayed(sharedScreenModel, solfaScreenModel, midiFile, selectedPlaylist, items, showPlaylistDialog, name)
            },
            onShare = { name ->
                // The QR sheet is drawn under the dialog, so the dialog closes as for Lire/Enregistrer.
                showPlaylistDialog.value = false
                scope.onPlaylistShared(sharedScreenModel, drawerState, selectedPlaylist, name)
            },
            onDismiss = { showPlaylistDialog.value = false },
        )
    }

    val playlistsUi = sharedScreenModel.playlistsUi.collectAsState()

    // ── Paths of the songs in the last playlist ───────────────────────────
    // Recomputed whenever the rendered playlists change.
    val lastPlaylistPaths = remember(playlistsUi.value) {
        // Only the last rendered playlist counts: a song with entry path "a" and item path "a"
        // adds just "a" to the set, a missing item is dropped by listOfNotNull, and with no
        // playlists the result is an empty set.
        playlistsUi.value.lastOrNull()?.songs
            ?.flatMap { ps -> listOfNotNull(ps.entry.path, ps.item?.path) }
            ?.toSet()
            .orEmpty()
    }

    // Collected as State and passed to the layout unread, so the layout reads the favorite paths
    // itself.
    val favoritePaths = sharedScreenModel.favItems.collectAsState()

    // ── Search keyboards ─────────────────────────────────────────────────
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // True → numeric keyboard, false → text keyboard
    val isNumericKeyboard = remember { mutableStateOf(true) }
    // True → custom keypad is visible
    val isCustomKeyboardVisible = remember { mutableStateOf(true) }

    // Scroll guard state for the search keyboards
    val isScrollKeyboardGuard = remember { mutableStateOf(false) }
    // This counter is handed to clearSearchKeyboards together with the guard flag.
    val scrollGuardToken = remember { mutableStateOf(0) }

    /**
     * Hide every Solfa-search-owned keyboard variant.
     */
    val hideSearchKeyboards: () -> Unit = {
        keyboardController.clearSearchKeyboards(
            scope,
            isCustomKeyboardVisible,
            scrollGuardToken,
            isScrollKeyboardGuard,
        )
    }

    // This lambda is built on each recomposition and bound to the current focusRequester and
    // keyboard controller; the layout calls it to switch between the numeric and text keypad.
    val toggleNumericKeyboard = {
        scope.toggleNumericKeyboardAction(
            isNumericKeyboard,
            isCustomKeyboardVisible,
            focusRequester,
            keyboardController,
        )
    }

    // Auto-expand the custom keypad when the user searches.
    LaunchedEffect(
        isNumericKeyboard.value,
        isSearchActive.value,
    ) {
        // The effect runs again whenever one of its two keys changes, and on Android each run
        // begins by hiding the system soft keyboard.
        if (isAndroid) {
            keyboardController?.hide()
        }
        when {
            // Case 1: search just became active → show keypad + switch to numeric mode.
            isSearchActive.value && !isCustomKeyboardVisible.value -> {
                // The numeric write can change the effect's own key, so it may run one more time;
                // with the keypad now visible neither branch matches, which ends the cycle.
                isCustomKeyboardVisible.value = true
                isNumericKeyboard.value = true
            }

            // Case 2: user switched to numeric via toggle while search is active
            // make sure the keypad is visible (it is the keyboard in this state)
            isNumericKeyboard.value && isSearchActive.value && !isCustomKeyboardVisible.value -> {
                isCustomKeyboardVisible.value = true
            }
        }
    }

    // The keypad state is remembered across recompositions and only used by the layout.
    val solfaKeyboardState = remember { SolfaKeyboardState() }
    val searchTitleFlow = sharedScreenModel.searchTitle.collectAsState()
    // ── Filter query TextFieldValue, kept in sync with the search title ──
    val textInput = remember {
        // The caret starts after the last character: for a title "12" the selection is
        // TextRange(2).
        mutableStateOf(TextFieldValue(searchTitleFlow.value, TextRange(searchTitleFlow.value.length)))
    }
    val searchTitle = searchTitleFlow.value

    // The effect is keyed on the title string, so it runs only when the model's title actually
    // changes.
    LaunchedEffect(searchTitle) {
        val refreshedValue = searchTitleFlow.value
        // Only the text is compared, so typing that already matches the model keeps the user's own
        // selection; the value is replaced only when the two differ.
        if (textInput.value.text != refreshedValue) {
            // The replacement also puts the caret at the end, in the same way as the initial
            // value.
            val tv = TextFieldValue(refreshedValue, TextRange(refreshedValue.length))
            textInput.value = tv
        }
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
    ) {
        // The layout is an extension of the box's scope, so it can read the available width and
        // height.
        drawerBoxContent(
            isAndroid = isAndroid,
            fullscreenController = fullscreenController,
            solfaKeyboardState = solfaKeyboardState,
            isSearchActive = isSearchActive,
            isNumericKeyboard = isNumericKeyboard,
            isCustomKeyboardVisible = isCustomKeyboardVisible,
            isFullScreenEnabled = isFullScreenEnabled,
            sharedScreenModel = sharedScreenModel,
            toggleNumericKeyboard = toggleNumericKeyboard,
            scope = scope,
            keyboardController = keyboardController,
            songTitle = songTitle,
            scrollState = scrollState,
            focusRequester = focusRequester,
            sharedInteractionSource = sharedInteractionSource,
            drawerState = drawerState,
            isQrVisible = isQrVisible,
            songKey = songKey,
            fileContent = fileContent,
            solfaScreenModel = solfaScreenModel,
            textInput = textInput,
            isScrollKeyboardGuard = isScrollKeyboardGuard,
            saveLauncher = saveLauncher,
            fileName = fileName,
            isExpanded = isExpanded,
            showMidiCtrl = showMidiCtrl,
            player = player,
            solfaScrollState = solfaScrollState,
            isEditMode = isEditMode,
            isShareExpanded = isShareExpanded,
            sourceContent = sourceContent,
            codeContent = codeContent,
            originalPath = originalPath,
            showPrintSettings = showPrintSettings,
            midiFile = midiFile,
            refreshTrigger = refreshTrigger,
            isPos = isPos,
            currentPos = currentPos,
            volumelevel = volumelevel,
            duration = duration,
            content = content,
            createMode = createMode,
            density = density,
            focusManager = focusManager,
            qrData = qrData,
            lastPlaylistPaths = lastPlaylistPaths,
            hideSearchKeyboards = hideSearchKeyboards,
            filteredSongs = filteredSongs,
            favoritePaths = favoritePaths,
            keyboardHeightDp = keyboardHeightDp,
        )
    }
}

// ---- scaffold (DrawerUI.12) ----

/**
 * Extension on BoxWithConstraintsScope so it can read the box's maxWidth and maxHeight. The
 * MutableState parameters are owned by the caller, and the top bar, button and main content all
 * write to them; the State parameters are only read here and further down. content is not drawn
 * here but passed on to the main content with the Scaffold's padding.
 */
@Composable
private fun BoxWithConstraintsScope.drawerBoxContent(
    isAndroid: Boolean,
    fullscreenController: (Boolean) -> Unit,
    solfaKeyboardState: SolfaKeyboardState,
    songTitle: String,
    songKey: String,
    textInput: MutableState<TextFieldValue>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    isEditMode: State<Boolean>,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    isSearchActive: State<Boolean>,
    createMode: State<Boolean>,
    filteredSongs: State<List<DrawerItem>>,
    lastPlaylistPaths: Set<String>,
    favoritePaths: State<List<DrawerItem>>,
    isScrollKeyboardGuard: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    player: FMediaPlayer?,
    isPos: State<Boolean>,
    currentPos: State<Float>,
    volumelevel: State<Float>,
    duration: State<Float>,
    midiFile: String,
    refreshTrigger: MutableState<Int>,
    fileContent: String,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    drawerState: DrawerState,
    scope: CoroutineScope,
    isQrVisible: Boolean,
    isFullScreenEnabled: State<Boolean>,
    showPrintSettings: MutableState<Boolean>,
    isExpanded: State<Boolean>,
    isShareExpanded: MutableState<Boolean>,
    showMidiCtrl: State<Boolean>,
    saveLauncher: FileSaveLauncher,
    codeContent: MutableState<String>,
    sourceContent: String,
    fileName: String,
    originalPath: String,
    density: Density,
    scrollState: ScrollState,
    qrData: SharedScreenModel.QRData?,
    content: @Composable (PaddingValues) -> Unit,
    keyboardHeightDp: MutableState<Dp>,
    hideSearchKeyboards: () -> Unit,
    toggleNumericKeyboard: () -> Unit,
) {

    // remember keeps one settings object for as long as this composable stays in the composition,
    // but the rotation preference below is read again on every recomposition, so a changed setting
    // takes effect on the next one.
    val prefs = remember { provideSettings() }
    // The enclosing box's constraints in dp; both sizes are passed to the main content, and "AUTO"
    // rotation compares them.
    val totalScreenWidth = this@drawerBoxContent.maxWidth
    val totalScreenHeight = this@drawerBoxContent.maxHeight

    // User's choice of screen rotation
    val screenRotationMode = prefs.getString("screen_rotation_mode", "LANDSCAPE")

    // "LANDSCAPE", an absent key, and any unrecognised value all give true. Under "AUTO", a box of
    // 800 x 400 dp gives true, while a square box gives false because the comparison is strict.
    val isLandscape = when (screenRotationMode) {
        "LANDSCAPE" -> true
        "AUTO" -> this@drawerBoxContent.maxWidth > this@drawerBoxContent.maxHeight
        "PORTRAIT" -> false
        else -> true // Fallback
    }
    // Only true on Android, so on other platforms full screen is never requested and the
    // landscape-only Android layouts in the children are never chosen.
    val isAndroidLandscape = isAndroid && isLandscape

    // The custom numeric keyboard counts as shown only when search is active, the platform is
    // Android, numeric mode is selected and the keyboard is flagged visible; clearing any one of
    // these four hides it.
    val customKeyboardShown = isSearchActive.value && isAndroid && isNumericKeyboard.value && isCustomKeyboardVisible.value

    // The target is fixed at 0.dp, so the animation stays at 0; the State object itself is handed
    // to the main content rather than its value.
    val searchOverlayBottomPadding = animateDpAsState(
        targetValue = 0.dp,
        label = "searchOverlayBottomPadding"
    )

    // Keyed on isAndroidLandscape, so the effect runs once on first composition and again only
    // when the flag flips. Rotating an Android device into landscape calls the controller with
    // true, and rotating back calls it with false.
    LaunchedEffect(isAndroidLandscape) {
        // Elsewhere the user's full-screen preference (applied by MainScreenWithDrawer) stays.
        if (isAndroid) fullscreenController(isAndroidLandscape)
    }

    // Needed to turn the relative inset values into the sides used below. The cutout value is the
    // physical left side, while calculateEndPadding follows the layout direction, so under a
    // right-to-left layout it measures the left edge.
    val layoutDirection = LocalLayoutDirection.current
    // Get the left padding (the "safe area" for the camera hole)
    val leftCutoutWidth = WindowInsets.displayCutout.asPaddingValues().calculateLeftPadding(layoutDirection)
    // Get the right padding for the navigation bar buttons
    val rightNavBarWidth = WindowInsets.navigationBars.asPaddingValues().calculateEndPadding(layoutDirection)

    // Android landscape uses 55 dp; Android portrait uses 70 dp in full screen and 80 dp
    // otherwise; every other platform uses 50 dp. Only the top bar receives this value.
    val topAppBarHeight = if (isAndroid) {
        if (isLandscape) 55.dp else {
            if (isFullScreenEnabled.value) 70.dp else 80.dp
        }
    } else {
        // Non-Android platforms
       50.dp
    }

    // Makes solfaKeyboardState readable through LocalSolfaKeyboardState anywhere under the
    // Scaffold, so nested composables can reach it without extra parameters. The main content also
    // receives it explicitly.
    CompositionLocalProvider(LocalSolfaKeyboardState provides solfaKeyboardState) {
        // Whichever insets are chosen here become the paddingValues given to drawerMainContent.
        // With zero insets the content reaches the screen edges, and the cutout and navigation-bar
        // widths computed above are passed along separately. Full screen is checked before
        // orientation, so full screen always removes the insets.
        Scaffold(
            contentWindowInsets = if (isFullScreenEnabled.value) {
                WindowInsets(0, 0, 0, 0) // No margins in full screen mode
            } else if (isLandscape) {
                WindowInsets(0, 0, 0, 0) // No margins in landscape
            } else {
                // safeDrawing combines the system bars, the display cutout and the on-screen
                // keyboard, so the portrait content is padded clear of all three.
                WindowInsets.safeDrawing // Standard margins in portrait
            },
            topBar = {
                MainScreenTopBar(
                    isAndroidLandscape = isAndroidLandscape,
                    topAppBarHeight = topAppBarHeight,
                    isLandscape = isLandscape,
                    sharedScreenModel = sharedScreenModel,
                    isAndroid = isAndroid,
                    toggleNumericKeyboard = toggleNumericKeyboard,
                    scope = scope,
                    keyboardController = keyboardController,
                    songTitle = songTitle,
                    scrollState = scrollState,
                    focusRequester = focusRequester,
                    sharedInteractionSource = sharedInteractionSource,
                    drawerState = drawerState,
                    isQrVisible = isQrVisible,
                    songKey = songKey,
                    fileContent = fileContent,
                    solfaScreenModel = solfaScreenModel,
                    isSearchActive = isSearchActive,
                    textInput = textInput,
                    isNumericKeyboard = isNumericKeyboard,
                    isCustomKeyboardVisible = isCustomKeyboardVisible,
                    isScrollKeyboardGuard = isScrollKeyboardGuard,
                )
            },
            floatingActionButton = {
               drawerFloatingActionButton(
                   isAndroidLandscape = isAndroidLandscape,
                    isQrVisible = isQrVisible,
                    scope = scope,
                    solfaScreenModel = solfaScreenModel,
                    saveLauncher = saveLauncher,
                    fileName = fileName,
                    sharedScreenModel = sharedScreenModel,
                    isExpanded = isExpanded,
                    songTitle = songTitle,
                    showMidiCtrl = showMidiCtrl,
                    player = player,
                    solfaScrollState = solfaScrollState,
                    leftCutoutWidth = leftCutoutWidth,
                    isEditMode = isEditMode,
                    isSearchActive = isSearchActive,
                    isShareExpanded = isShareExpanded,
                    sourceContent = sourceContent,
                    codeContent = codeContent,
                    originalPath = originalPath,
                    isCustomKeyboardVisible = isCustomKeyboardVisible,
                    focusRequester = focusRequester,
                    showPrintSettings = showPrintSettings,
                    midiFile = midiFile,
                    refreshTrigger = refreshTrigger,
                    isPos = isPos,
                    currentPos = currentPos,
                    volumelevel = volumelevel,
                    duration = duration
                )
            }
        ) { paddingValues ->
            drawerScreenContent(
                paddingValues = paddingValues,
                isAndroidLandscape = isAndroidLandscape,
                leftCutoutWidth = leftCutoutWidth,
                rightNavBarWidth = rightNavBarWidth,
                isFullScreenEnabled = isFullScreenEnabled,
                scope = scope,
                drawerState = drawerState,
                songKey = songKey,
                fileContent = fileContent,
                isAndroid = isAndroid,
                sharedScreenModel = sharedScreenModel,
                solfaScreenModel = solfaScreenModel,
                sharedInteractionSource = sharedInteractionSource,
                isSearchActive = isSearchActive,
                isExpanded = isExpanded,
                textInput = textInput,
                isCustomKeyboardVisible = isCustomKeyboardVisible,
                isNumericKeyboard = isNumericKeyboard,
                focusRequester = focusRequester,
                isEditMode = isEditMode,
                midiFile = midiFile,
                refreshTrigger = refreshTrigger,
                content = content,
                isQrVisible = isQrVisible,
                createMode = createMode,
                totalScreenWidth = totalScreenWidth,
                density = density,
                focusManager = focusManager,
                keyboardController = keyboardController,
                toggleNumericKeyboard = toggleNumericKeyboard,
                solfaKeyboardState = solfaKeyboardState,
                qrData = qrData,
                searchOverlayBottomPadding = searchOverlayBottomPadding,
                lastPlaylistPaths = lastPlaylistPaths,
                hideSearchKeyboards = hideSearchKeyboards,
                filteredSongs = filteredSongs,
                favoritePaths = favoritePaths,
                keyboardHeightDp = keyboardHeightDp,
                songTitle = songTitle,
                totalScreenHeight = totalScreenHeight,
            )
        }
    }
}

/**
 * Builds the callbacks of the floating action buttons from the screen state and hands them to
 * MainFloatingActionButtons; in Android landscape the row keeps clear of the display cutout.
 */
@Composable
private fun drawerFloatingActionButton(
    isAndroidLandscape: Boolean,
    isQrVisible: Boolean,
    scope: CoroutineScope,
    solfaScreenModel: SolfaScreenModel,
    saveLauncher: FileSaveLauncher,
    fileName: String,
    sharedScreenModel: SharedScreenModel,
    isExpanded: State<Boolean>,
    songTitle: String,
    showMidiCtrl: State<Boolean>,
    player: FMediaPlayer?,
    solfaScrollState: ScrollState,
    leftCutoutWidth: Dp,
    isEditMode: State<Boolean>,
    isSearchActive: State<Boolean>,
    isShareExpanded: MutableState<Boolean>,
    sourceContent: String,
    codeContent: MutableState<String>,
    originalPath: String,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
    showPrintSettings: MutableState<Boolean>,
    midiFile: String,
    refreshTrigger: MutableState<Int>,
    isPos: State<Boolean>,
    currentPos: State<Float>,
    volumelevel: State<Float>,
    duration: State<Float>,
) {
    Box(Modifier.padding(start = if (isAndroidLandscape) leftCutoutWidth else 0.dp)) {
        MainFloatingActionButtons(
            isEditMode = isEditMode.value,
            isQrVisible = isQrVisible,
            showMidiCtrl = showMidiCtrl.value,
            isExpanded = isExpanded.value,
            isSearchActive = isSearchActive.value,
            isShareExpanded = isShareExpanded.value,
            onToggleShareExpanded = { isShareExpanded.value = !isShareExpanded.value },
            onUndoEdit = { scope.launch { setCodeAndLoad(sourceContent, codeContent, solfaScreenModel, originalPath) } },
            onSaveEdit = { scope.launch { launchSaveDialog(solfaScreenModel, saveLauncher, fileName) } },
            onCloseEdit = { sharedScreenModel.toggleEditorMode(false) },
            onDescGrid = { sharedScreenModel.descGridCount(1) },
            onAddGrid = { sharedScreenModel.addGridCount(1) },
            onToggleSearch = {
                if (isSearchActive.value) {
                    sharedScreenModel.showSearchMenu(false)
                    sharedScreenModel.updateSearchTxt("")
                } else {
                    openSearchFromFab(sharedScreenModel, scope, isCustomKeyboardVisible, focusRequester, isExpanded)
                }
            },
            onToggleQRCode = { sharedScreenModel.toggleQRCodeVisibility() },
            onTogglePrint = { showPrintSettings.value = true },
            onExportMidi = { scope.launch { exportMidiInBackground(songTitle, solfaScreenModel, sharedScreenModel) } },
            onToggleMidiCtrl = { sharedScreenModel.setMidiCtrl(true) },
            onToggleExpandedFAB = { loadSongFromFab(sharedScreenModel, midiFile, isExpanded, refreshTrigger) },
            player = player,
            isPos = isPos.value,
            currentPos = currentPos.value,
            volumelevel = volumelevel.value,
            duration = duration.value,
            solfaScrollState = solfaScrollState,
            sharedScreenModel = sharedScreenModel,
            scope = scope
        )
    }
}

// ---- keyboards, top bar, FAB callbacks (DrawerUI.9) ----

// Hides both the custom and the system keyboard and arms the scroll guard;
// the token lets only the latest request release the guard.
private fun SoftwareKeyboardController?.clearSearchKeyboards(
    scope: CoroutineScope,
    isCustomKeyboardVisible: MutableState<Boolean>,
    scrollGuardToken: MutableState<Int>,
    isScrollKeyboardGuard: MutableState<Boolean>,
) {
    val keyboardController = this
    isCustomKeyboardVisible.value = false
    keyboardController?.hide()
    // Each call bumps the token, so overlapping requests don't clear each other's guard. If the
    // token goes 3 then 4, the coroutine that captured 3 finds 4 and leaves the guard set; only
    // the one holding 4 clears it.
    scrollGuardToken.value = scrollGuardToken.value + 1
    val token = scrollGuardToken.value
    isScrollKeyboardGuard.value = true
    // The coroutine hides the keyboard a second time and only then clears the guard, so the guard
    // stays set while the list settles.
    scope.launch { HideSearchKeyboardsSuspend(keyboardController, token, scrollGuardToken, isScrollKeyboardGuard)() }
}

// Switches between the numeric and the text keyboard; the text keyboard
// needs focus and the system keyboard brought back.
private fun CoroutineScope.toggleNumericKeyboardAction(
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    // The value is flipped first and the new value is tested. Going from numeric to text (true to
    // false) requests focus and shows the system keyboard; going to numeric only shows the custom
    // keyboard.
    isNumericKeyboard.value = !isNumericKeyboard.value
    isCustomKeyboardVisible.value = true
    if (!isNumericKeyboard.value) {
        launch { ToggleNumericKeyboardSuspend(focusRequester, keyboardController)() }
    }
}

// Top bar of the drawer screen; hidden in Android landscape unless a search is active.
@Composable
private fun MainScreenTopBar(
    isAndroidLandscape: Boolean,
    topAppBarHeight: Dp,
    isLandscape: Boolean,
    sharedScreenModel: SharedScreenModel,
    isAndroid: Boolean,
    toggleNumericKeyboard: () -> Unit,
    scope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    songTitle: String,
    scrollState: ScrollState,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    drawerState: DrawerState,
    isQrVisible: Boolean,
    songKey: String,
    fileContent: String,
    solfaScreenModel: SolfaScreenModel,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    isScrollKeyboardGuard: MutableState<Boolean>,
) {
    // In Android landscape the bar is composed only while a search is active; in every other case
    // it is always composed.
    if (!isAndroidLandscape || isSearchActive.value) {
        MainTopBar(
            Modifier.height(topAppBarHeight),
            isSearchActive.value,
            isLandscape,
            textInput.value,
            remember(sharedScreenModel) {
                { newValue: TextFieldValue ->
                    textInput.value = newValue
                    // The field state and the model's search text receive the same text, so they
                    // stay in step.
                    sharedScreenModel.updateSearchTxt(newValue.text)
                }
            },
            isAndroid,
            isNumericKeyboard.value,
            toggleNumericKeyboard,
            remember(sharedScreenModel) {
                {
                    // Clearing resets both the field and the model to empty text with the cursor
                    // at 0.
                    textInput.value = TextFieldValue("", TextRange.Zero)
                    sharedScreenModel.updateSearchTxt("")
                }
            },
            remember {
                { isCustomKeyboardVisible.value = true }
            },
            remember(scope, keyboardController) {
                {
                    // Keep the system keyboard down while the scroll guard is armed
                    if (isScrollKeyboardGuard.value) {
                        // This hides the keyboard only while the guard is set; once the latest
                        // hide coroutine clears the guard, the callback does nothing.
                        scope.launch { keyboardController?.hide() }
                    }
                }
            },
            songTitle,
            scrollState,
            focusRequester,
            sharedInteractionSource,
            remember(scope, drawerState) {
                {
                    // drawerState.open() is a suspending call, so it has to be launched in scope.
                    scope.launch { drawerState.open() }
                }
            },
            isQrVisible,
            isAndroidLandscape,
            songKey,
            fileContent,
            sharedScreenModel,
            solfaScreenModel,
        )
    }
}

// Search button of the floating action menu.
private fun openSearchFromFab(
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
    isExpanded: State<Boolean>,
) {
    sharedScreenModel.showSearchMenu(true)
    isCustomKeyboardVisible.value = true
    scope.launch { focusAfterDelay(focusRequester) }
    // setExpandedFAB receives the negation of the current expanded state, so a menu that was open
    // is closed.
    sharedScreenModel.setExpandedFAB(!isExpanded.value)
}

// Loads another song from the floating action menu and forces a refresh.
private fun loadSongFromFab(
    sharedScreenModel: SharedScreenModel,
    midiFile: String,
    isExpanded: State<Boolean>,
    refreshTrigger: MutableState<Int>,
) {
    sharedScreenModel.setExpandedFAB(!isExpanded.value)
    // The counter changes on every call, even when the same midiFile is loaded again, so readers
    // of refreshTrigger always see a new value.
    refreshTrigger.value = refreshTrigger.value + 1
    sharedScreenModel.loadNewSong(midiFile)
}

// ---- top bar (DrawerUI.2, .15, .14) ----

// navigation slot the drawer button and the actions slot the song actions.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainTopBar(
    modifier: Modifier,
    isSearchActive: Boolean,
    isLandscape:Boolean,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    isAndroid: Boolean,
    isNumericKeyboard: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    onEnableNumericClick: () -> Unit,
    onFieldFocused: () -> Unit = {},
    songTitle: String,
    scrollState: ScrollState,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    onOpenDrawer: () -> Unit,
    isQrVisible:Boolean,
    isAndroidLandscape:Boolean,
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel
) {


    // The same sharedInteractionSource object goes to both the title and the actions, so presses
    // in either slot are reported to one source. The actions lambda also passes its own RowScope
    // as the last, unnamed argument so the helper can lay out its items in the bar's row.
    TopAppBar(
        modifier = modifier,
        title = {  mainTopBarTitle(isSearchActive = isSearchActive, scrollState = scrollState, isAndroid = isAndroid, isNumericKeyboard = isNumericKeyboard, focusRequester = focusRequester, onFieldFocused = onFieldFocused, textInput = textInput, onTextChanged = onTextChanged, onEnableNumericClick = onEnableNumericClick, sharedInteractionSource = sharedInteractionSource, onToggleNumericKeyboard = onToggleNumericKeyboard, onClearSearch = onClearSearch, songTitle = songTitle) },
navigationIcon = {  mainTopBarNavigationIcon(isQrVisible = isQrVisible, isAndroidLandscape = isAndroidLandscape, onOpenDrawer = onOpenDrawer) },
        actions = {  mainTopBarActions(songKey = songKey, fileContent = fileContent, sharedScreenModel = sharedScreenModel, solfaScreenModel = solfaScreenModel, sharedInteractionSource = sharedInteractionSource) },
        windowInsets = if (!isLandscape) {
            // In portrait the bar is padded only by the safe-drawing insets on the top and sides,
            // which keeps its content clear of the status bar and cutouts while leaving the bottom
            // edge unpadded.
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        } else {
            // In landscape every inset is zero, so the bar gets no system padding at all.
            WindowInsets(0, 0, 0, 0)
        },
        colors = TopAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            scrolledContainerColor = MaterialTheme.colorScheme.onPrimary
        )

    )

}

// Content of the main top bar: the search field while searching, the song title otherwise.
@Composable
private fun AnimatedContentScope.MainTopBarContent(
    scrollState: ScrollState,
    isAndroid: Boolean,
    isNumericKeyboard: Boolean,
    focusRequester: FocusRequester,
    onFieldFocused: () -> Unit,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    onEnableNumericClick: () -> Unit,
    sharedInteractionSource: MutableInteractionSource,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    songTitle: String,
    searchActive: Boolean,
) {
    // focusRequester is attached only in this branch. Any requestFocus call must happen while
    // searchActive is true, because Compose throws on a requester that is not attached to a node.
    if (searchActive) {
        // fillMaxHeight with centred content places the 38dp field in the vertical middle of the
        // bar, whatever the bar's height.
        Box(
            modifier = Modifier.fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            // The field is fully controlled: it shows textInput, and each edit goes only to
            // onTextChanged. If the caller does not feed the new value back, typing has no visible
            // effect. The decoration gets the same value and flags, and it must place
            // innerTextField for the text to appear.
            BasicTextField(
                value = textInput,
                onValueChange = onTextChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .focusRequester(focusRequester)
                    .onFieldFocusChanged(onFieldFocused)
                    .background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(20.dp)),
                // The on-screen numeric keypad feeds the field instead of the system keyboard
                readOnly = isAndroid && isNumericKeyboard,
                textStyle = LocalTextStyle.current.copy(color = Color.White, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    searchFieldDecoration(
                        textInput,
                        sharedInteractionSource,
                        isAndroid,
                        onToggleNumericKeyboard,
                        onClearSearch,
                        isNumericKeyboard,
                        innerTextField
                    )
                }
            )
            // This Box comes after the field, so it is drawn on top and takes taps first. Its own
            // remembered interaction source and null indication mean a tap shows no ripple.
            // Because the field is readOnly here, tapping would not open the system keyboard
            // anyway.
            if (isAndroid && isNumericKeyboard) {
                // Transparent overlay over the text area, leaving the trailing icons reachable
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth()
                        .padding(end = 80.dp)
                        .height(38.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onEnableNumericClick
                        )
                )
            }
        }
    } else {
        // The title column scrolls with the caller's scrollState. Arrangement.Center keeps a title
        // that fits centred vertically.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Center
        ) {
            Row {
                // weight(1f) gives the title all the remaining width of the Row. softWrap off, one
                // line and Ellipsis mean a title wider than the bar is cut at the edge with an
                // ellipsis instead of wrapping.
                Text(
                    text = songTitle,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineLarge
                )
            }
        }
    }
}

// the trailing action buttons and the decoration around the text input.

private fun Modifier.onFieldFocusChanged(onFieldFocused: () -> Unit) =
    onFocusChanged { if (it.isFocused) onFieldFocused() }

// --- Trailing icon: keyboard-mode toggle + clear ---

@Composable
private fun numericKeyboardIcon(isNumericKeyboard: Boolean) {
    // The glyph shows the mode a tap would switch to: Abc while the numeric keyboard is on, 123
    // otherwise, drawn at 22 dp inside the 32 dp button.
    Icon(
        imageVector =
            if (isNumericKeyboard) Icons.Default.Abc
            else Icons.Filled._123,
        contentDescription = "Icon to change ABC 123",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.tertiary,
    )
}

/**
 * Clicks go straight to the callbacks; isNumericKeyboard only picks the toggle's glyph and changes
 * nothing here.
 */
@Composable
private fun trailingActions(
    isAndroid: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    isNumericKeyboard: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier,
    ) {
        // When isAndroid is false the Row holds only the clear button.
        if (isAndroid) {
            // ABC/123 toggle, shown on Android only.
            IconButton(
                onClick = onToggleNumericKeyboard,
                modifier = Modifier.size(32.dp),
            ) { numericKeyboardIcon(isNumericKeyboard) }
        }
        // The clear button shows even when the text is empty; the clearing itself is left to
        // onClearSearch.
        IconButton(
            onClick = onClearSearch,
            modifier = Modifier.size(32.dp),
        ) {
            Icon(Icons.Default.Close, "Clear search")
        }
    }
}

// Decoration around the search input: transparent container and indicator, tight horizontal
// padding, and the trailing Row above as trailing icon.
@Composable
private fun searchFieldDecoration(
    textInput: TextFieldValue,
    sharedInteractionSource: MutableInteractionSource,
    isAndroid: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    isNumericKeyboard: Boolean,
    innerTextField: @Composable () -> Unit,
) {
    // The placeholder appears only while textInput.text is empty, and focus-driven styling follows
    // sharedInteractionSource, so the caller should pass the same interaction source to the inner
    // text field.
    androidx.compose.material3.TextFieldDefaults.DecorationBox(
        value = textInput.text,
        innerTextField = innerTextField,
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = sharedInteractionSource,
        isError = false,
        placeholder = { Text("Search") },
        leadingIcon = {
            Icon(Icons.Default.Search, contentDescription = "Search")
        },
        trailingIcon = {
            trailingActions(
                isAndroid = isAndroid,
                onToggleNumericKeyboard = onToggleNumericKeyboard,
                onClearSearch = onClearSearch,
                isNumericKeyboard = isNumericKeyboard
            )
        },
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
    )
}

// Title slot: the search field while searching, the song title otherwise.
@Composable
private fun mainTopBarTitle(
    isSearchActive: Boolean,
    scrollState: ScrollState,
    isAndroid: Boolean,
    isNumericKeyboard: Boolean,
    focusRequester: FocusRequester,
    onFieldFocused: () -> Unit,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    onEnableNumericClick: () -> Unit,
    sharedInteractionSource: MutableInteractionSource,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    songTitle: String,
) {
    AnimatedContent(targetState = isSearchActive) { searchActive ->
        MainTopBarContent(scrollState, isAndroid, isNumericKeyboard, focusRequester, onFieldFocused, textInput, onTextChanged,
            onEnableNumericClick, sharedInteractionSource, onToggleNumericKeyboard, onClearSearch, songTitle, searchActive)
    }
}

// Navigation slot: the drawer button, hidden while the QR view shows and in Android landscape.
@Composable
private fun mainTopBarNavigationIcon(isQrVisible: Boolean, isAndroidLandscape: Boolean, onOpenDrawer: () -> Unit) {
    if (!isQrVisible && !isAndroidLandscape) {
        IconButton(onClick = onOpenDrawer, content = ComposableSingletonsDrawerUI.menuIconOnPrimary)
    }
}

// Actions slot: the transposition control.
@Composable
private fun mainTopBarActions(
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    sharedInteractionSource: MutableInteractionSource,
) {
    TranspositionDropdown(songKey, fileContent, sharedScreenModel, solfaScreenModel, sharedInteractionSource, false)
}

// ---- transposition (DrawerUI.3, .17) ----

@Composable
private fun TranspositionDropdown(
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    sharedInteractionSource: MutableInteractionSource,
    isLandscapeMode: Boolean,
) {
    // Any update to the shared interval recomposes this function and feeds the states that follow.
    val transposeInterval by sharedScreenModel.transpositionInterval.collectAsState()

    // LOGIQUE D'AFFICHAGE
    val displayInterval = rememberSaveable(fileContent) { mutableStateOf(transposeInterval) }
    // Keyed also on the shared interval, so any change to that interval replaces the pending value
    // with the applied one.
    val tempInterval = remember(fileContent, transposeInterval) { mutableStateOf(transposeInterval) }

    val transposedFromKey = rememberSaveable(fileContent) { mutableStateOf<String?>(null) }
    val isEyeVisible = remember { mutableStateOf(false)}
    // A trailing "m" in either case marks a minor key: "Am" gives base "A", and the "m" is added
    // back to the label.
    val isMinor = songKey.endsWith("m", ignoreCase = true)
    val baseKey = if (isMinor) songKey.dropLast(1) else songKey
    val keysList = Transpose.keyToNumber
    // A base key missing from the list falls back to index 0.
    val keyInt = keysList.indexOf(baseKey).takeIf { it != -1 } ?: 0
    // Kotlin's % keeps the sign, so index 1 with interval -3 gives -2, which the next line turns
    // into 10.
    val displayNumber = (keyInt + displayInterval.value) % 12
    val displayKeyName = keysList[if (displayNumber < 0) displayNumber + 12 else displayNumber]
    val labelText = if (isMinor) "$displayKeyName" + "m" else displayKeyName
    val originalKey = if (isMinor) "Cm" else "C"
    // True only while a source key is recorded and a nonzero interval is applied.
    val isTransposedToCOnLabel =
        transposedFromKey.value != null && transposeInterval != 0
    // A pending value that differs from the applied one counts only when the label is not in the
    // transposed-to-C state.
    val isPendingTransposition = (tempInterval.value != transposeInterval && !isTransposedToCOnLabel)
    val isTransposing = (transposeInterval == 0)

    // Réinitialisation quand la transposition est annulée
    LaunchedEffect(transposeInterval) {
        if (transposeInterval == 0) {
            transposedFromKey.value = null
            displayInterval.value = 0
        }
    }
    Box(modifier = if (isLandscapeMode) Modifier.padding(vertical = 4.dp) else Modifier.padding(end = 16.dp),
        contentAlignment = if (isLandscapeMode) Alignment.Center else Alignment.TopCenter) {
        Row(modifier = if (isLandscapeMode) Modifier.wrapContentSize() else Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Tapping the label toggles the menu with no ripple. The label stays white only when
            // no interval is applied, nothing is pending and no source key is recorded.
            Text(
                text = labelText,
                modifier = Modifier
                    .clickable(
                        interactionSource = sharedInteractionSource, indication = null,
                        onClick = { isEyeVisible.value = !isEyeVisible.value
                        }
                    )
                    .then(
                        if (isLandscapeMode) {
                            Modifier.padding(vertical = 4.dp)
                        } else {
                            Modifier.width(65.dp)
                        }
                    ),
                color = if (!isTransposing || isPendingTransposition || isTransposedToCOnLabel) MaterialTheme.colorScheme.tertiary
                else Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = if (isLandscapeMode)
                    MaterialTheme.typography.titleMedium else MaterialTheme.typography.displaySmall
            )
        }
        // The dismiss helper receives the state holders, so it can reset them.
        DropdownMenu(
            expanded = isEyeVisible.value,
            onDismissRequest = { // ON DISMISS
                onDismissMenu(isTransposedToCOnLabel,transposeInterval, tempInterval, displayInterval, isEyeVisible)
            },
            modifier = Modifier
                .padding(12.dp),
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF2C3135).copy(alpha = 0.75f)
        ) {
            // The menu's scope is passed on so the helper can emit items inside this menu.
            TranspositionDropdownMenuContent(isTransposedToCOnLabel, songKey, originalKey, isLandscapeMode, transposedFromKey,
                displayInterval, tempInterval, sharedScreenModel, displayKeyName, isPendingTransposition, isEyeVisible, solfaScreenModel
            )
        }
    }

}

// Content of the transpose dropdown menu: the interval
// stepper buttons, the central transpose icon and the outlined transpose button.
@Composable
private fun ColumnScope.TranspositionDropdownMenuContent(
    isTransposedToC: Boolean,
    songKey: String,
    targetCKey: String,
    isLandscapeMode: Boolean,
    transposedFromKey: MutableState<String?>,
    displayInterval: MutableState<Int>,
    tempInterval: MutableState<Int>,
    sharedScreenModel: SharedScreenModel,
    tempUiKey: String,
    isPendingChange: Boolean,
    isEyeVisible: MutableState<Boolean>,
    solfaScreenModel: SolfaScreenModel,
) {
    // Vertical stack with 8dp gaps, centred horizontally, with the stepper row on top and the
    // action button below it.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each stepper writes the new displayInterval into tempInterval right after changing it,
        // so the two values always match after a step. For example, starting at 2, one tap down
        // leaves both at 1. When isTransposedToC is true, the step also resets transposedFromKey
        // to null before moving.
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Step the interval down by one semitone
            IconButton(
                onClick = {
                    if (isTransposedToC) transposedFromKey.value = null
                    displayInterval.value = displayInterval.value - 1
                    tempInterval.value = displayInterval.value
                },
                modifier = Modifier.size(if (isLandscapeMode) 32.dp else 36.dp),
                content = ComposableSingletonsDrawerUI.transposeDownIcon
            )

            // With a pending change the centre shows a check mark, otherwise a swap arrow. Tapping
            // it opens the transpose screen.
            val navigator = LocalNavigator.currentOrThrow
            val centralIcon = if (isPendingChange) Icons.Filled.Check else Icons.Filled.SwapHoriz
            // The pending state uses the theme's tertiary colour, the same colour as the action
            // button's text and border, while the idle icon is fixed white.
            val centralIconColor = if (isPendingChange) MaterialTheme.colorScheme.tertiary else Color.White

            // Sized like the stepper buttons (32dp in landscape, 36dp in portrait) so the three
            // row items line up.
            Box(
                modifier = Modifier.size(if (isLandscapeMode) 32.dp else 36.dp)
                    .clickable { isEyeVisible.value = false; navigator.push(ScreenTranspose) },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = centralIcon,
                    contentDescription = "Transposer",
                    modifier = Modifier.align(Alignment.Center),
                    tint = centralIconColor
                )
            }

            // Step the interval up by one semitone
            IconButton(
                onClick = {
                    if (isTransposedToC) transposedFromKey.value = null
                    displayInterval.value = displayInterval.value + 1
                    tempInterval.value = displayInterval.value
                },
                modifier = Modifier.size(if (isLandscapeMode) 32.dp else 36.dp),
                content = ComposableSingletonsDrawerUI.transposeUpIcon
            )
        }

        // The label flips on isTransposedToC: once transposed it offers songKey, otherwise
        // targetCKey.
        val buttonText = if (isTransposedToC) "Revenir en $songKey" else "Transposer en $targetCKey"

        // This button only forwards the current flags, keys and state holders, including
        // isEyeVisible and tempUiKey, to onTransposeClick.
        OutlinedButton(
            onClick = {
                onTransposeClick(
                    isTransposedToC = isTransposedToC,
                    sharedScreenModel = sharedScreenModel,
                    tempUiKey = tempUiKey,
                    songKey = songKey,
                    transposedFromKey = transposedFromKey,
                    displayInterval = displayInterval,
                    tempInterval = tempInterval,
                    isEyeVisible = isEyeVisible,
                    solfaScreenModel = solfaScreenModel,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isLandscapeMode) 32.dp else 36.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.tertiary
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f))
        ) {
            Text(
                buttonText,
                fontSize = if (isLandscapeMode) 10.sp else 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Maps a key name to its semitones above C. For example, "Ebm" loses its lowercase m, becomes "EB"
 * and yields 3. Only flat spellings are listed, so "C#" or any unknown name returns 0, the same as
 * C.
 */
private fun getIntervalToC(key: String): Int {
    // Le code midi doit être simple, n'écoute pas majeur ou mineur
    val cleanKey = key.removeSuffix("m")
        .trim()
        .uppercase()

    return when (cleanKey) {
        "C" -> 0
        "DB" -> 1
        "D" -> 2
        "EB" -> 3
        "E" -> 4
        "F" -> 5
        "GB" -> 6
        "G" -> 7
        "AB" -> 8
        "A" -> 9
        "BB" -> 10
        "B" -> 11
        else -> 0
    }
}

// Closing the menu without choosing drops the pending interval, and the displayed one unless the
// song is transposed to C.
private fun onDismissMenu(
    isTransposedToC: Boolean,
    appliedInterval: Int,
    tempInterval: MutableState<Int>,
    displayInterval: MutableState<Int>,
    isEyeVisible: MutableState<Boolean>,
) {
    tempInterval.value = appliedInterval
    if (!isTransposedToC) {
        displayInterval.value = appliedInterval
    }
    isEyeVisible.value = false
}

// Switches between the transposition to C and the original key, then stops playback at 0 and
// rebuilds it.
private fun onTransposeClick(
    isTransposedToC: Boolean,
    sharedScreenModel: SharedScreenModel,
    tempUiKey: String,
    songKey: String,
    transposedFromKey: MutableState<String?>,
    displayInterval: MutableState<Int>,
    tempInterval: MutableState<Int>,
    isEyeVisible: MutableState<Boolean>,
    solfaScreenModel: SolfaScreenModel,
) {
    if (isTransposedToC) {
        transposedFromKey.value = null
        displayInterval.value = 0
        tempInterval.value = 0
        sharedScreenModel.setTranspositionInterval(0)
        sharedScreenModel.setTranspToC(0)
    } else {
        val intervalFromUiToC = getIntervalToC(tempUiKey)
        transposedFromKey.value = songKey
        sharedScreenModel.setTranspositionInterval(intervalFromUiToC)
        sharedScreenModel.setTranspToC(intervalFromUiToC)
    }
    sharedScreenModel.stopMidi()
    sharedScreenModel.seekTo(0f)
    // The playback MIDI is written while parsing, in the key the interval gives: build it again.
    sharedScreenModel.reloadActiveFile(solfaScreenModel)
    isEyeVisible.value = false
}

// ---- floating action buttons (DrawerUI.4, .18, .23, .22, .7) ----

// ============================================================================
// Main Floating Action Buttons
// ============================================================================

@Composable
private fun MainFloatingActionButtons(
    isEditMode: Boolean,
    isQrVisible: Boolean,
    showMidiCtrl: Boolean,
    isExpanded: Boolean,
    isSearchActive: Boolean,
    isShareExpanded: Boolean,
    onToggleShareExpanded: () -> Unit,
    onUndoEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onCloseEdit: () -> Unit,
    onDescGrid: () -> Unit,
    onAddGrid: () -> Unit,
    onToggleSearch: () -> Unit,
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit,
    onToggleMidiCtrl: () -> Unit,
    onToggleExpandedFAB: () -> Unit,
   // midi control,
    player: FMediaPlayer?,
    isPos: Boolean,
    currentPos: Float,
    volumelevel: Float,
    duration: Float,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope
    // end midi control
) {
    // 1. Check if Solfa Keyboard is visible
    val solfaKeyboardState = LocalSolfaKeyboardState.current
    // Both flags must be true. A keyboard that is visible but not running as a dialog leaves every
    // button on screen.
    val isSolfaKeyboardVisible = solfaKeyboardState.isVisible && solfaKeyboardState.isDialogActive

    // The outer row only spans the full width; the inner row does the spacing and alignment.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // spacedBy with Alignment.End packs the buttons against the right edge with 7.dp gaps, so
        // when a button leaves the layout the others close up toward that edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Edit mode takes priority over the QR check and the menu. The MIDI controls further
            // down depend only on showMidiCtrl.
            if (isEditMode) {
                // 2. Wrap Edit Buttons to be invisible if Keyboard is showing
                if (!isSolfaKeyboardVisible) {
                    // All three edit buttons share the same fade, scale and slide-from-the-right
                    // spec. Whether they appear is decided by the surrounding if statements, not
                    // by the visible argument.
                    AnimatedVisibility(visible = true,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // Undo is composed first, so with right alignment it sits leftmost of the
                        // three edit buttons.
                        MyFAB(
                            onUndoEdit,
                            icon = Icons.Filled.Undo,
                            isOpaque = false
                        )
                    }
                    AnimatedVisibility(visible = true,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        MyFAB(onSaveEdit, icon = Icons.Filled.Done, isOpaque = false)
                    }
                    AnimatedVisibility(visible = true,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        MyFAB(onCloseEdit, icon = Icons.Filled.Close, isOpaque = false)
                    }
                }
            } else if(!isQrVisible) {
                // Grid, search and share are left out while the MIDI controls are shown, so the
                // player is not crowded by them.
                if (!showMidiCtrl) {
                    // Grid, search and share all follow isExpanded, so the menu toggle reveals or
                    // hides them together.
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // The minus / plus pair of grid buttons.
                        GridButtons(onDescGrid, onAddGrid)
                    }
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // While search is active, the same button calls onToggleSearch again to
                        // end it. It then shows Close.
                        MyFAB(
                            onToggleSearch,
                            icon = if (isSearchActive) Icons.Filled.Close else Icons.Filled.Search,
                            isOpaque = false
                        )
                    }
                    // The share button follows the same pattern as search: its icon and second
                    // argument switch on isShareExpanded.
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // The Box anchors the DropdownMenu to the share button, so the menu opens
                        // at that button.
                        Box {
                            MyFAB(
                                onToggleShareExpanded,
                                icon = if (isShareExpanded) Icons.Filled.Close else Icons.Filled.IosShare,
                                isOpaque = false
                            )

                            // The menu keeps no local state. Tapping outside calls the same
                            // toggle, and the caller must clear isShareExpanded for the menu to
                            // close.
                            DropdownMenu(
                                expanded = isShareExpanded,
                                onDismissRequest = { onToggleShareExpanded() }
                            ) {
                                // Each item runs its action first and then calls
                                // onToggleShareExpanded, the callback that opened the menu, so the
                                // menu closes after a choice.
                                DropdownMenuItem(
                                    text = { Text("Create QR Code") },
                                    onClick = {
                                        onToggleQRCode()
                                        onToggleShareExpanded()
                                    },
                                    leadingIcon = { Icon(Icons.Filled.QrCode, null) }
                                )
                                // The PDF entry follows the same action-then-toggle order as the
                                // QR entry.
                                DropdownMenuItem(
                                    text = { Text("Create PDF") },
                                    onClick = {
                                        onTogglePrint()
                                        onToggleShareExpanded()
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Print, null) }
                                )
                                // Export is reached only through this menu. The other MusicNote
                                // button opens the player controls instead.
                                DropdownMenuItem(
                                    text = { Text("Export as MIDI") },
                                    onClick = {
                                        onExportMidi()
                                        onToggleShareExpanded()
                                    },
                                    leadingIcon = { Icon(Icons.Filled.MusicNote, null) }
                                )
                            }
                        }
                    }
                }

                // While search is active, the MIDI button and the menu toggle are both hidden. The
                // menu therefore cannot be collapsed until search is closed.
                if (!showMidiCtrl && !isSearchActive) {
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        MyFAB(onToggleMidiCtrl, icon = Icons.Filled.MusicNote, isOpaque = false)
                    }
                    // 3. Hide the Main Menu FAB if Keyboard is showing
                    if (!isSolfaKeyboardVisible) {
                        // The menu toggle is not wrapped in AnimatedVisibility, so it shows
                        // whenever this branch runs and the keyboard is hidden. Its icon switches
                        // between Menu and Close with isExpanded.
                        MyFAB(
                            icon = if (isExpanded) Icons.Filled.Close else Icons.Filled.Menu,
                            onClick = onToggleExpandedFAB,
                            isOpaque = false
                        )
                    }
                }
            }
            // This block sits outside the edit and QR branches, so the player controls appear
            // whenever showMidiCtrl is true, even in edit mode or with a QR code visible.
            AnimatedVisibility(
                visible = showMidiCtrl,
                enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
            ) {
                // Every playback value is forwarded unchanged. The caller keeps ownership of the
                // player, the coroutine scope and the solfa scroll state.
                MidiPlayerControls(
                    player = player,
                    isPos = isPos,
                    currentPos = currentPos,
                    volumelevel = volumelevel,
                    duration = duration,
                    solfaScrollState = solfaScrollState,
                    sharedScreenModel = sharedScreenModel,
                    scope = scope
                )
            }
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.GridButtons(onDescGrid: () -> Unit, onAddGrid: () -> Unit) {
    // The grid pair sits 4.dp apart and gets an explicit 30.dp size, while every other button here
    // uses MyFAB's default size.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Remove is wired to onDescGrid and placed to the left of Add, giving a minus then plus
        // pair.
        MyFAB(
            onClick = onDescGrid,
            size = 30.dp,
            icon = Icons.Default.Remove
        )
        MyFAB(
            onClick = onAddGrid,
            size = 30.dp,
            icon = Icons.Default.Add
        )
    }
}

// Content of the landscape floating action buttons: the MIDI control panel, or a prompt
// when no player is loaded, with a stop button in the top-right corner.
@Composable
private fun AnimatedVisibilityScope.MidiPlayerControls(
    player: FMediaPlayer?,
    isPos: Boolean,
    currentPos: Float,
    volumelevel: Float,
    duration: Float,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope
){
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box (modifier = Modifier.fillMaxWidth().padding(top=15.dp))
        {
            if( player != null ){
                // This is keyed only on sharedScreenModel, so a new lambda is made only when the
                // model instance changes. Without remember, MidiControlPanel would receive a
                // changed parameter on every recomposition.
                val togglePlayPause = remember(sharedScreenModel){
                    {
                        sharedScreenModel.togglePlayPause()
                    }
                }
                // This is keyed on both the model and the scope because landscapeSeekChanged
                // receives the scope. Passing in a different CoroutineScope produces a new
                // callback bound to it.
                val onSeek = remember(sharedScreenModel,scope){
                    { newPos: Float ->
                        landscapeSeekChanged(sharedScreenModel,scope,newPos)
                    }
                }
                val onVolume = remember(sharedScreenModel){
                    { newVolume: Float ->
                        landscapeVolumeChanged(sharedScreenModel,newVolume)
                    }
                }
                // This is keyed on player, so loading a different FMediaPlayer rebuilds the
                // callback to target the new player instead of the previous one.
                val onTrack = remember(player){
                    { trackIndex: Int, volume:Float ->
                        landscapeTrackSelected(player,trackIndex,volume)
                    }
                }
                // The arguments are positional and must follow MidiControlPanel's parameter order.
                // Swapping two Float values, such as currentPos and volumelevel, would still
                // compile but pass the wrong data.
                MidiControlPanel(
                    isPos,
                    currentPos,
                    volumelevel,
                    duration,
                    solfaScrollState,
                    togglePlayPause,
                    onSeek,
                    onVolume,
                    onTrack,
                    player,
                    sharedScreenModel
                )
            }else {
                Text(text = "Sélectionner un morceau")
            }
            // Stop button overlaid at the top-right corner
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-10).dp, y = (-30).dp)
            ) {
                // This sits outside the player null check, so the stop button is shown and works
                // even when no player is loaded.
                val onStop = remember(sharedScreenModel){
                    {
                        sharedScreenModel.stopMidi()
                        sharedScreenModel.setMidiCtrl(false)
                    }
                }
                MyFAB(
                    onClick = onStop,
                    icon = Icons.Filled.StopCircle,
                )
            }
        }
    }
}

private fun landscapeSeekChanged(sharedScreenModel: SharedScreenModel, scope: CoroutineScope, newPos: Float) {
    // The dragging flag is set before the seek, and launch returns at once, so this returns before
    // the re-seek loop finishes.
    sharedScreenModel.setDragging(true)
    sharedScreenModel.seekTo(newPos)
    // Re-seeks every 5 ms until resetLandscapeDraggingAfterDelay clears the flag 100 ms later.
    scope.launch {
        while (sharedScreenModel.isDragging.value) {
            sharedScreenModel.seekTo(sharedScreenModel.currentPos.value)
            delay(5)
        }
    }
    scope.launch { resetLandscapeDraggingAfterDelay(sharedScreenModel) }
}

private fun landscapeVolumeChanged(sharedScreenModel: SharedScreenModel, newVolume: Float) {
    sharedScreenModel.setVolume(newVolume)
}

/**
 * Index and volume are passed through without any range check, so updateVoiceVolume alone decides
 * what happens with out-of-range values.
 */
private fun landscapeTrackSelected(player: FMediaPlayer, index: Int, volume: Float) {
    player.updateVoiceVolume(index, volume)
}

// --- HELPER FONCTION ---
@Composable // Helper simple pour réutiliser les styles de bouton
private fun MyFAB(
    onClick: () -> Unit,
    size: Dp = 55.dp,
    icon: ImageVector,
    isOpaque: Boolean = true
) {

    // Opaque buttons use 95 % alpha and translucent ones 20 %, and elevation is zero in every
    // state.
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier
            .size(size),
        containerColor = MaterialTheme.colorScheme.onSecondary.copy(alpha = if (isOpaque)0.95f else 0.2f),
        elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
    ) {
        // The icon has no content description and stays 30 dp whether the button is 40 or 80 dp.
        Icon(icon, null, modifier = Modifier.size(30.dp), tint = Color.Black)
    }
}

// ---- body (DrawerUIKt.kt, DrawerUI.10, .6, .26, .27, .28) ----

/**
 * Reads the .value of its State parameters while composing, so any change to them recomposes this
 * body. paddingValues is applied once, to the outer Row or Column, which is why content is later
 * handed zero padding.
 */
@Composable
private fun drawerScreenContent(

    isAndroidLandscape: Boolean,

    leftCutoutWidth: Dp,

    rightNavBarWidth: Dp,

    isFullScreenEnabled: State<Boolean>,

    scope: CoroutineScope,

    drawerState: DrawerState,

    songKey: String,

    fileContent: String,

    sharedScreenModel: SharedScreenModel,

    solfaScreenModel: SolfaScreenModel,

    sharedInteractionSource: MutableInteractionSource,

    isSearchActive: State<Boolean>,

    isExpanded: State<Boolean>,

    textInput: MutableState<TextFieldValue>,

    isCustomKeyboardVisible: MutableState<Boolean>,

    focusRequester: FocusRequester,

    isEditMode: State<Boolean>,

    midiFile: String,

    refreshTrigger: MutableState<Int>,

    content: @Composable (PaddingValues) -> Unit,

    isQrVisible: Boolean,

    createMode: State<Boolean>,

    isAndroid: Boolean,

    totalScreenWidth: Dp,

    density: androidx.compose.ui.unit.Density,

    focusManager: androidx.compose.ui.focus.FocusManager,

    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,

    toggleNumericKeyboard: () -> Unit,

    solfaKeyboardState: SolfaKeyboardState,

    qrData: SharedScreenModel.QRData?,

    searchOverlayBottomPadding: State<Dp>,

    lastPlaylistPaths: Set<String>,

    hideSearchKeyboards: () -> Unit,

    filteredSongs: State<List<DrawerItem>>,

    favoritePaths: State<List<DrawerItem>>,

    keyboardHeightDp: MutableState<Dp>,

    isNumericKeyboard: MutableState<Boolean>,

    songTitle: String,

    totalScreenHeight: Dp,

    paddingValues: PaddingValues,

) {

    // The landscape branch is used only when isAndroidLandscape is true; every other case,
    // including any non-Android platform, takes the Column branch below.
    if (isAndroidLandscape) {

        // Floor for the left rail width, so the rail stays tappable when there is no cutout: a 0dp
        // cutout gives a 48dp rail, a 60dp cutout gives 60dp.
        val MIN_BUTTON_WIDTH = 48.dp

        Row(

            modifier = Modifier

                .fillMaxSize()

                .padding(paddingValues),

            horizontalArrangement = Arrangement.Start,

            verticalAlignment = Alignment.Top

        ) {


            // Left control rail. Its top padding is dropped in full-screen mode, and SpaceBetween
            // together with the weighted Spacer below sends the menu and transposition controls to
            // the top and the search and play buttons to the bottom.
            Column(

                modifier = Modifier

                    .fillMaxHeight()

                    .width(
                        maxOf(
                            leftCutoutWidth,

                            MIN_BUTTON_WIDTH
                        ),
                    )

                    .background(MaterialTheme.colorScheme.primary)

                    .padding(

                        top = if (isFullScreenEnabled.value) 0.dp else 20.dp,

                        bottom = 20.dp

                    ),

                verticalArrangement = Arrangement.SpaceBetween,

                horizontalAlignment = Alignment.CenterHorizontally,

            ) {

                // DrawerState.open is a suspend function, so it is launched in the caller's scope
                // instead of being called directly from the click handler.
                IconButton(
                    onClick = { scope.launch { drawerState.open() } },
                    modifier = Modifier.size(50.dp),
                    content = { Icon(imageVector = Icons.Default.Menu, contentDescription = null, modifier = Modifier.size(24.dp)) }
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The same transposition control as elsewhere, laid out for the narrow rail
                // through isLandscape = true.
                TranspositionDropdown(

                    songKey = songKey,
                    fileContent = fileContent,
                    sharedScreenModel = sharedScreenModel,
                    solfaScreenModel = solfaScreenModel,
                    sharedInteractionSource = sharedInteractionSource,

                    isLandscapeMode = true

                )

                // Takes all leftover rail height, pushing the search button and FAB down to the
                // bottom edge.
                Spacer(modifier = Modifier.weight(1f))

                // The icon switches to Close while search is active. Both opening and closing go
                // through searchFieldAction, which also resets the other modes.
                IconButton(
                    onClick = {
                        searchFieldAction(
                            sharedScreenModel,
                            midiFile,
                            scope,
                            isSearchActive,
                            textInput,
                            isCustomKeyboardVisible,
                            focusRequester
                        )
                    },

                    modifier = Modifier

                        .size(50.dp)

                        .background(

                            MaterialTheme.colorScheme.tertiary,

                            CircleShape

                        ),
                    content = {
                        Icon(
                            imageVector = if (isSearchActive.value) Icons.Default.Close else Icons.Default.Search,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onTertiary
                        )
                    }
                )

                // The FAB is not composed at all in edit mode; the 20dp gap above it goes with it.
                if (!isEditMode.value) {

                    Spacer(modifier = Modifier.height(20.dp))

                    // On click, any loaded MIDI file is first stopped. The song's MIDI is then
                    // reloaded only when the section is being opened, and the section is toggled
                    // from isExpanded as it was at click time.
                    MyFAB(

                        onClick = {

                            if (midiFile.isNotEmpty()) {

                                sharedScreenModel.stopMidi()

                                // Bumping this counter changes a State value even when nothing
                                // else did, so anything reading refreshTrigger recomposes or
                                // re-runs after the MIDI file is stopped.
                                refreshTrigger.value++

                            }

                            if (!isExpanded.value) {

                                sharedScreenModel.loadNewSong(midiFile)

                            }

                            sharedScreenModel.setExpandedFAB(!isExpanded.value)

                        },

                        icon = if (isExpanded.value) Icons.Filled.Close else Icons.AutoMirrored.Default.MenuOpen,

                        size = 50.dp,

                    )

                }

            }

            // The centre column takes all width left between the two rails because of weight(1f).
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Box stacking order matters: children composed later are drawn over earlier ones,
                // so the keyboards end up above the search results, which sit above the screen
                // content.
                Box(

                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {

                    // Zero padding here because the outer Row already consumed paddingValues;
                    // passing it again would inset the content twice.
                    content(PaddingValues(0.dp))


                    // initialOffsetY = -it starts the QR section one full height above its place,
                    // so it slides down from the top edge and leaves upward the same way.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = isQrVisible,
                        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                    ) {

                        QRCodeOverlay(
                            sharedScreenModel, solfaScreenModel,
                            qrData
                        )

                    }

                    // The first lambda confirms with the value NewPartition passes in: it creates
                    // the empty partition and leaves create mode, and on Android it also leaves
                    // edit mode and prepares the next song. The second lambda only cancels create
                    // mode.
                    if (createMode.value) {

                        NewPartition({

                            solfaScreenModel.newSolfa(it)

                            sharedScreenModel.toggleCreateMode(false)

                            if (isAndroid) {

                                sharedScreenModel.toggleEditorMode(false)

                                sharedScreenModel.loadNewSong(midiFile)

                            }

                        }, {

                            sharedScreenModel.toggleCreateMode(false)

                        }, isAndroid)

                    }

                    // Results show only while search is active and the field has at least one
                    // character, so turning search on with an empty field shows no panel until
                    // typing starts. The panel's bottom padding follows
                    // searchOverlayBottomPadding, so its height shrinks as that value grows.
                    val searchVisible = isSearchActive.value && textInput.value.text.length > 0
                    androidx.compose.animation.AnimatedVisibility(
                        visible = searchVisible,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth(0.85f)
                            .fillMaxHeight()
                            .padding(top = 8.dp)
                            .padding(bottom = searchOverlayBottomPadding.value),
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically()
                    ) {
                        // The panel can hide the custom keyboard through onHideNumericKeyboard,
                        // which only clears isCustomKeyboardVisible.
                        SearchOverlay(lastPlaylistPaths, isAndroid, isAndroidLandscape, sharedScreenModel, solfaScreenModel, midiFile, scope, { hideSearchKeyboards() }, isSearchActive, textInput, filteredSongs, favoritePaths, keyboardHeightDp, isNumericKeyboard, isCustomKeyboardVisible)
                    }

                    // Edits come back as a new TextFieldValue and replace textInput. The keyboard
                    // reports its measured height into keyboardHeightDp. In landscape it is pinned
                    // bottom-end at 40% of the screen width; for example, an 800dp screen gives a
                    // 320dp keyboard.
                    CustomKeyboardSection(

                        isSearchActive.value,
                        isAndroid, isAndroidLandscape, isCustomKeyboardVisible.value, isNumericKeyboard.value,
                        textInput.value, { updated -> textInput.value = updated }, sharedScreenModel, solfaScreenModel,
                        isFullScreenEnabled.value, density,
                        { keyboardHeightDp.value = it },
                        {
                            // Dismissal clears focus, hides the system keyboard if a controller
                            // exists, then hides the custom keyboard, so neither input method
                            // stays up.
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            isCustomKeyboardVisible.value = false
                        },
                        toggleNumericKeyboard,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .width(totalScreenWidth * 0.4f)
                            .padding(bottom = 15.dp)

                    )

                    // Composed last in the Box, so the solfa keyboard draws above every other
                    // overlay.
                    SolfaKeyboardSection(solfaKeyboardState, isAndroid, isAndroidLandscape, isEditMode.value)


                }

            }

            // Right rail, at least 36dp wide. BoxWithConstraints exposes the rail's pixel
            // constraints that the title-fitting effect below needs.
            BoxWithConstraints(

                modifier = Modifier

                    .fillMaxHeight()

                    .width(
                        maxOf(
                            rightNavBarWidth,

                            36.dp
                        ),
                    )

                    .background(MaterialTheme.colorScheme.primary)

                    .padding(vertical = 25.dp),

                contentAlignment = Alignment.Center

            ) {

                // Scale and the last measured text size are remembered across recompositions; the
                // text reports its size after layout, and the effect turns that size into a new
                // scale.
                var scale by remember { mutableFloatStateOf(1f) }
                var textWidth by remember { mutableIntStateOf(0) }
                var textHeight by remember { mutableIntStateOf(0) }

                // Re-runs whenever the measured text size or the rail constraints change. Scale is
                // the current scale times the smaller of the width ratio and the height ratio (each
                // against 90% of the available space), capped at 1, so the title can shrink but
                // never grow past 10sp. Example: at scale 1, maxHeight 500px and textHeight 1000px
                // give 450/1000 = 0.45; if the width ratio is larger, the font becomes 4.5sp.
                LaunchedEffect(textWidth, textHeight, constraints.maxWidth, constraints.maxHeight) {
                    val currentTextLength = songTitle.length
                    // A title of zero or one character, or a text that has not yet been measured
                    // (size 0), resets the scale to 1 instead of dividing by zero.
                    if (currentTextLength > 1 && textWidth > 0 && textHeight > 0) {
                        val availableWidth = constraints.maxWidth * (1 - 0.10f)
                        val availableHeight = constraints.maxHeight * (1 - 0.10f)
                        scale = minOf(scale * minOf(availableWidth / textWidth, availableHeight / textHeight), 1f)
                    } else {
                        scale = 1f
                    }
                }

                // Each space becomes a line break, so the title stacks one word per line down the
                // narrow rail. Line height (12sp at scale 1) scales together with fontSize, and
                // maxLines = 200 keeps long titles from being cut off.
                Text(
                    text = songTitle.replace(" ", "\n"),
                    lineHeight = (10.sp.value + 2).sp * scale,
                    style = MaterialTheme.typography.titleMedium + TextStyle(
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Start
                    ),
                    fontSize = 10.sp * scale,
                    maxLines = 200,
                    modifier = Modifier.onGloballyPositioned { layoutCoordinates ->
                        textWidth = layoutCoordinates.size.width
                        // Pixel size from layout, in the same units as constraints, so the ratios
                        // in the effect need no density conversion.
                        textHeight = layoutCoordinates.size.height
                    }
                )

            }

        }

    } else {

        // Non-landscape layout: no rails, so no menu, transposition, title or FAB here. Search is
        // reached through HoverSearchButton instead.
        Column(

            modifier = Modifier

                .fillMaxSize()

                .padding(paddingValues),

            verticalArrangement = Arrangement.Top,

            horizontalAlignment = Alignment.Start

        ) {

            Box(

                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {

                // Zero padding for the same reason as in landscape: the Column already applied
                // paddingValues.
                content(PaddingValues(0.dp))


                androidx.compose.animation.AnimatedVisibility(
                    visible = isQrVisible,
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {

                    QRCodeOverlay(
                        sharedScreenModel, solfaScreenModel,
                        qrData
                    )

                }

                // Same confirm and cancel handling as in the landscape branch.
                if (createMode.value) {

                    NewPartition({

                        solfaScreenModel.newSolfa(it)

                        sharedScreenModel.toggleCreateMode(false)

                        if (isAndroid) {

                            sharedScreenModel.toggleEditorMode(false)

                            sharedScreenModel.loadNewSong(midiFile)

                        }

                    }, {

                        sharedScreenModel.toggleCreateMode(false)

                    }, isAndroid)

                }

                // Same visibility rule as in landscape: search must be active and the text must
                // not be empty.
                val searchVisible = isSearchActive.value && textInput.value.text.length > 0
                androidx.compose.animation.AnimatedVisibility(
                    visible = searchVisible,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth(0.85f)
                        .fillMaxHeight()
                        .padding(top = 8.dp)
                        .padding(bottom = searchOverlayBottomPadding.value),
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    SearchOverlay(lastPlaylistPaths, isAndroid, isAndroidLandscape, sharedScreenModel, solfaScreenModel, midiFile, scope, { hideSearchKeyboards() }, isSearchActive, textInput, filteredSongs, favoritePaths, keyboardHeightDp, isNumericKeyboard, isCustomKeyboardVisible)
                }

                // Floating search control pinned top-end. It receives the mode flags as plain
                // values so it can decide for itself when to show, and it can raise the custom
                // keyboard through onShowKeyboard.
                HoverSearchButton(

                    isEditMode = isEditMode.value,
                    isQrVisible = isQrVisible,
                    createMode = createMode.value,
                    isExpanded = isExpanded.value,
                    isSearchActive = isSearchActive.value,
                    textInput = textInput.value,

                    sharedScreenModel = sharedScreenModel,

                    focusRequester = focusRequester,

                    scope = scope,

                    onSearchOpened = { isCustomKeyboardVisible.value = true },

                    modifier = Modifier.align(Alignment.TopEnd)

                )

                // Here the keyboard is sized by height, not width: 35% of the screen height, so an
                // 800dp-tall screen gives 280dp.
                CustomKeyboardSection(

                    isSearchActive.value,
                    isAndroid, isAndroidLandscape, isCustomKeyboardVisible.value, isNumericKeyboard.value,
                    textInput.value, { updated -> textInput.value = updated }, sharedScreenModel, solfaScreenModel,
                    isFullScreenEnabled.value, density,
                    { keyboardHeightDp.value = it },
                    {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        isCustomKeyboardVisible.value = false
                    },
                    toggleNumericKeyboard,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .height(totalScreenHeight * 0.35f)
                        .padding(bottom = 5.dp)

                )

                // Drawn last, so it overlays everything else in the Box.
                SolfaKeyboardSection(solfaKeyboardState, isAndroid, isAndroidLandscape, isEditMode.value)

            }

        }

    }

}

/**
 * Toggles search mode. It first collapses the expanded section, then launches a coroutine that
 * leaves edit and create mode, prepares the next song and measures scroll time. The search toggle
 * that follows does not wait for that coroutine.
 */
private fun searchFieldAction(
    sharedScreenModel: SharedScreenModel,
    midiFile: String,
    scope: CoroutineScope,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {

    sharedScreenModel.setExpandedFAB(false)

    scope.launch {

        sharedScreenModel.toggleEditorMode(false)

        sharedScreenModel.toggleCreateMode(false)

        sharedScreenModel.loadNewSong(midiFile)

    }

    // The search state is owned by the model; compute the new value before it is applied
    val activate = !isSearchActive.value

    sharedScreenModel.showSearchMenu(activate)

    // On activation the search field gets focus and the custom keyboard is hidden, so the field
    // starts on the default input.
    if (activate) {

        scope.launch { focusAfterDelay(focusRequester) }

        isCustomKeyboardVisible.value = false

    } else {

        // On deactivation the query is cleared, so the next activation starts empty with no
        // results panel. The write is skipped when the text is already empty, which avoids a
        // needless state change.
        if (textInput.value.text.isNotEmpty()) textInput.value = textInput.value.copy(text = "")

    }

}

@Composable
private fun AnimatedVisibilityScope.QRCodeOverlay(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    qrData: SharedScreenModel.QRData?
) {
    // A null qrData passes null for both the playlist name and the raw text. The hide callback is
    // remembered against sharedScreenModel, so the same lambda is reused across recompositions
    // until the model changes.
    QRDisplay(
        sharedScreenModel,
        solfaScreenModel.fileRepository,
        qrData?.playlistName,
        qrData?.rawText,
        remember(sharedScreenModel) { { sharedScreenModel.hideQRCode() } }
    )
}

@Composable
private fun AnimatedVisibilityScope.SearchOverlay(
    lastPlaylistPaths: Set<String>,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope,
    hideSearchKeyboards: () -> Unit,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    filteredSongs: State<List<DrawerItem>>,
    favoritePaths: State<List<DrawerItem>>,
    keyboardHeightDp: MutableState<Dp>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>
) {
    // Each State is read here, which subscribes this overlay to changes in it. The favorites list
    // becomes a set, so duplicate items collapse.
    SearchOverlayCard(
        isSearchActive.value,
        textInput.value,
        filteredSongs.value,
        favoritePaths.value.toSet(),
        lastPlaylistPaths,
        keyboardHeightDp.value,
        isAndroid,
        isAndroidLandscape,
        isNumericKeyboard.value,
        isCustomKeyboardVisible.value,
        sharedScreenModel,
        solfaScreenModel,
        midiFile,
        scope,
        hideSearchKeyboards
    )
}

/**
 * Fills the available height with a rounded, elevated card around SearchResultsList. The current
 * query text is passed twice, as the selected item and as the search query, and the playing MIDI
 * file is passed alongside it.
 */
@Composable
private fun SearchOverlayCard(
    isSearchActive: Boolean,
    textInput: TextFieldValue,
    filteredSongs: List<DrawerItem>,
    favoritePaths: Set<DrawerItem>,
    lastPlaylistPaths: Set<String>,
    keyboardHeightDp: Dp,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isNumericKeyboard: Boolean,
    isCustomKeyboardVisible: Boolean,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope,
    onScrollAction: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxHeight(), // Prend toute la hauteur disponible (celle de la liste)
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column {
            // The 50 dp bottom padding keeps the lowest strip of the card free of list rows.
            SearchResultsList(
                // LazyList a besoin de connaître son conteneur (la Card entière)
                modifier = Modifier.fillMaxSize().padding(bottom = 50.dp),


                searchResults = filteredSongs,
                favorites = favoritePaths,
                selectedItem = textInput.text, // On compare avec la recherche active
                currentMidiFile = midiFile,    // On compare avec la musique en cours
                lastPlaylistPaths = lastPlaylistPaths,

                onClick = {
                    scope.launch {
                        // The click does not call the action directly. It launches a coroutine on
                        // the caller's scope, so the action runs inside that scope's lifetime
                        // rather than in the click itself.
                        onScrollAction()
                    }
                },

                searchQuery = textInput.text,

                // Navigation via State
                sharedScreenModel = sharedScreenModel,
                solfaScreenModel = solfaScreenModel,
            )
        }
    }
}

/**
 * The ranked search results: titles are split into text and number tokens, ranked by searchSongs
 * (score, then bundled songs first, then natural order), shown as swipeable rows, with a spinner
 * while ranking and a "not found" row when nothing matches. Starting to drag the list calls
 * onClick, which hides the keyboards.
 */
@Composable
private fun SearchResultsList(
    modifier: Modifier,
    searchResults: List<DrawerItem>,
    favorites: Set<DrawerItem>,
    selectedItem: String,
    currentMidiFile: String,
    lastPlaylistPaths: Set<String>,
    onClick: () -> Unit,
    searchQuery: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
) {
    val scope = rememberCoroutineScope()
    // Holds the last sorted result and stays empty until the first sort finishes.
    val sortedSongs = remember { mutableStateOf<List<DrawerItem>>(emptyList()) }
    // Starts true, so the spinner shows before the first sort completes.
    val isSearching = remember { mutableStateOf(true) }
    val searchListState = rememberLazyListState()
    val currentOnScrollAction = rememberUpdatedState(onClick)

    // Titles split into text and number parts so numbers sort by value
    val tokenizedSongs = remember(searchResults) {
        // Digit runs become Long when they fit, and everything else stays String, so the
        // comparator gets mixed tokens.
        searchResults.map { song ->
            val tokens = song.title.lowercase().split(NATURAL_SPLIT_REGEX)
                .filter { it.isNotEmpty() }
                .map { it.toLongOrNull() ?: it }
            song to tokens
        }
    }

    // A new token list or query restarts the ranking, then the list jumps back to the top.
    LaunchedEffect(tokenizedSongs, searchQuery) {
        searchSongs(TextFieldValue(selectedItem), isSearching, tokenizedSongs, sortedSongs)
        scrollToTopIfResults(searchListState, sortedSongs)
    }
    LaunchedEffect(searchListState) { observeDragInteractions(searchListState, currentOnScrollAction) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        if (isSearching.value && sortedSongs.value.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.primary)
        }
        LazyColumn(state = searchListState, modifier = Modifier.fillMaxSize()) {
            // The notice appears only when no search is running, nothing matched and the query is
            // non-empty.
            if (!isSearching.value && sortedSongs.value.isEmpty() && searchQuery.isNotEmpty()) {
                item {
                    ListItem(
                        headlineContent = {
                            Text(
                                "Partition non trouvée pour \"$searchQuery\"",
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        },
                        supportingContent = ComposableSingletonsDrawerUI.noResultHint,
                        leadingContent = ComposableSingletonsDrawerUI.noResultIcon
                    )
                }
            }
            val songs = sortedSongs.value
            items(songs.size, key = { songs[it].id to songs[it].path }) { index ->
                SearchOverlayItemContent(
                    songs[index], favorites, lastPlaylistPaths, sharedScreenModel, solfaScreenModel, currentMidiFile, scope
                )
            }
        }
    }
}

/**
 * The keyboard is shown only when all four flags are true: search active, Android, keyboard
 * visible and numeric mode; if any one is false it slides out.
 */
@Composable
fun CustomKeyboardSection(
    isSearchActive: Boolean,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isCustomKeyboardVisible: Boolean,
    isNumericKeyboard: Boolean,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    isFullScreenEnabled: Boolean,
    density: Density,
    onKeyboardHeightMeasured: (Dp) -> Unit,
    onHideKeyboard: () -> Unit,
    onToggleKeyboard: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The keyboard slides in from, and out to, the bottom edge by its full height
    AnimatedVisibility(
        visible = isSearchActive && isAndroid && isCustomKeyboardVisible && isNumericKeyboard,
        enter = slideInVertically(initialOffsetY = { fullHeight -> fullHeight }),
        exit = slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }),
        modifier = modifier
    ) {
        // The height is reported on every layout pass, converted from pixels to Dp with the given
        // density, so the caller can make room for the keyboard.
        CustomKeyboard(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                onKeyboardHeightMeasured(density.run { coordinates.size.height.toDp() })
            },
            onDigit = {
                val newText = textInput.text + it
                onTextChanged(TextFieldValue(newText, selection = TextRange(newText.length)))
                sharedScreenModel.updateSearchTxt(newText)
            },
            onBackspace = {
                if (textInput.text.isNotEmpty()) {
                    // Removes only the last character, and backspace on empty text changes nothing
                    // and sends no update.
                    val newText = textInput.text.dropLast(1)
                    onTextChanged(TextFieldValue(newText, selection = TextRange(newText.length)))
                    sharedScreenModel.updateSearchTxt(newText)
                }
            },
            onHideKeyboard = onHideKeyboard,
            onPrefix = { prefix ->
                val digits = textInput.text.trim()
                val cleanPrefix = prefix.trim().lowercase()

                var matchingItem: DrawerItem? = null

                if (digits.isNotEmpty() && digits.all { it.isDigit() }) {
                    // For prefix " ABC " and digits "12", this tries "abc-12.txt", then
                    // "abc-12-1.txt", then "abc-12-2.txt", and stops at the first suffix that
                    // matches. The search is skipped when the trimmed text is empty or has any
                    // non-digit.
                    val suffixesToTry = listOf("", "-1", "-2")
                    for (suffix in suffixesToTry) {
                        val targetFileName = "$cleanPrefix-$digits$suffix.txt"
                        // Within one suffix, the first drawer item in list order whose path ends
                        // with the name wins, and case is ignored.
                        val match = sharedScreenModel.drawerItems.value.firstOrNull {
                            it.path.endsWith(targetFileName, ignoreCase = true)
                        }
                        if (match != null) {
                            matchingItem = match
                            break
                        }
                    }
                }

                if (matchingItem != null) {
                    // Match found: clear the search and open the file
                    onTextChanged(TextFieldValue("", selection = TextRange.Zero))
                    sharedScreenModel.updateSearchTxt("")
                    sharedScreenModel.reset()
                    solfaScreenModel.loadFromFile(matchingItem.path)
                } else {
                    // No match - insert text and stay open for user to complete
                    onTextChanged(TextFieldValue(prefix, selection = TextRange(prefix.length)))
                    // The prefix replaces the typed text rather than being added to it, so any
                    // digits typed before are dropped.
                    sharedScreenModel.updateSearchTxt(prefix)
                }
            },
            onToggleKeyboard = onToggleKeyboard,
            isFullScreenEnabled = isFullScreenEnabled,
            isAndroidLandscape = isAndroidLandscape
        )
    }
}

@Composable
private fun SolfaKeyboardSection(
    solfaKeyboardState: SolfaKeyboardState,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isEditMode: Boolean
) {
    // Density converts the state's pixel values, both the dialog position and the drag deltas,
    // into the dp units used for layout.
    val density = LocalDensity.current
    BoxWithConstraints {
        val screenWidth = maxWidth
        val screenHeight = maxHeight

        // Determine if keyboard should be visible
        val visible = solfaKeyboardState.isVisible && solfaKeyboardState.isDialogActive && isAndroid && isEditMode
        var placedOffset = DpOffset.Zero

        // The enter and exit animations scale the panel from and to 92% while fading, so it grows
        // in place instead of sliding.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn() + scaleIn(initialScale = 0.92f),
            exit = fadeOut() + scaleOut(targetScale = 0.92f),
            modifier = if (isAndroidLandscape) {
                val keyboardWidth = 360.dp
                val keyboardHeight = screenHeight * 0.35f

                // Once the user has dragged the keyboard, customOffset is non-null and the
                // automatic placement below is skipped entirely.
                val effectiveOffset: DpOffset = solfaKeyboardState.customOffset ?: run {
                    val sourceXDp = with(density) { solfaKeyboardState.dialogPosition.x.toFloat().toDp() }
                    val sourceYDp = with(density) { solfaKeyboardState.dialogPosition.y.toFloat().toDp() }

                    // Right of the dialog if there is room, otherwise to its left
                    val spaceOnRight = screenWidth - sourceXDp - 150.dp
                    // Example on an 800dp-wide screen: with the dialog at x 400dp, spaceOnRight is
                    // 800 - 400 - 150 = 250, which is less than 360, so targetX = 400 - 360 - 10 =
                    // 30dp. With the dialog at x 200dp the space is 450 and targetX = 340dp.
                    val targetX = if (spaceOnRight >= keyboardWidth) {
                        sourceXDp + 140.dp
                    } else {
                        (sourceXDp - keyboardWidth - 10.dp).coerceAtLeast(10.dp)
                    }

                    // At the dialog's height if there is room below, otherwise near the bottom edge
                    val spaceBelow = screenHeight - sourceYDp - 50.dp
                    val targetY = if (spaceBelow >= keyboardHeight) {
                        // Even when there is room below, the top is capped so the panel's bottom
                        // keeps a 10dp margin from the screen edge.
                        sourceYDp.coerceAtMost(screenHeight - keyboardHeight - 10.dp)
                    } else {
                        (screenHeight - keyboardHeight - 10.dp).coerceAtLeast(10.dp)
                    }
                    DpOffset(targetX, targetY)
                }
                placedOffset = effectiveOffset

                // Position comes from start and top padding inside the BoxWithConstraints, while
                // width and height stay fixed at the keyboard size.
                Modifier
                    .padding(start = effectiveOffset.x, top = effectiveOffset.y)
                    .width(keyboardWidth)
                    .height(keyboardHeight)
            } else {
                // Outside landscape the keyboard spans the full width and takes the bottom 30% of
                // the available height.
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.3f)
                    .align(Alignment.BottomCenter)
            }
        ) {
            val voiceIdx = solfaKeyboardState.activeVoiceIndex
            val text = solfaKeyboardState.currentText
            val placement = rememberUpdatedState(placedOffset)

            // Each key forwards to the matching state callback, and a key whose callback is null
            // does nothing.
            SolfaKeyboard(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        // Dragging moves the keyboard
                        .pointerInput(Unit) {
                            // Consuming each change keeps the drag away from content underneath.
                            // With no prior custom offset, the first drag starts from the
                            // computed placement. The result is clamped so the whole panel
                            // stays within the screen.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                val current = solfaKeyboardState.customOffset ?: placement.value
                                val dragX = with(density) { dragAmount.x.toDp() }
                                val dragY = with(density) { dragAmount.y.toDp() }
                                solfaKeyboardState.customOffset = DpOffset(
                                    (current.x + dragX).coerceIn(0.dp, (screenWidth - with(density) { size.width.toDp() }).coerceAtLeast(0.dp)),
                                    (current.y + dragY).coerceIn(0.dp, (screenHeight - with(density) { size.height.toDp() }).coerceAtLeast(0.dp))
                                )
                            }
                        },
                isAndroidLandscape = isAndroidLandscape,
                currentVoiceIndex = voiceIdx,
                currentValue = text,
                onNoteClick = { note ->
                    solfaKeyboardState.onNoteInput?.invoke(
                        note
                    )
                },
                onTabClick = { solfaKeyboardState.onTabNextVoice?.invoke() },
                onBackspaceClick = { solfaKeyboardState.onBackspace?.invoke() },
                onBuildClick = { solfaKeyboardState.onBuildEdit?.invoke() },
                onCloseClick = { solfaKeyboardState.onCloseDialog?.invoke() },
                onCustomSymbolClick = { symbol ->
                    solfaKeyboardState.onCustomSymbol?.invoke(
                        symbol
                    )
                }
            )
        }
    }
}

@Composable
fun HoverSearchButton(
    isEditMode: Boolean,
    isQrVisible: Boolean,
    createMode: Boolean,
    isExpanded: Boolean,
    isSearchActive: Boolean,
    textInput: TextFieldValue,
    sharedScreenModel: SharedScreenModel,
    focusRequester: FocusRequester,
    scope: CoroutineScope,
    onSearchOpened: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isHovered by remember { mutableStateOf(false) }
    // When the pointer is away, the button shifts 40.dp to the right, hiding part of it. When
    // hovered, the offset animates back to 0.dp.
    val offsetX by animateDpAsState(
        targetValue = if (isHovered) 0.dp else 40.dp
    )

    Box(
        modifier = modifier
            .offset(x = offsetX)
            .pointerInput(Unit) {
                // Keying pointerInput on Unit starts this loop once and keeps it for the Box's
                // lifetime instead of restarting it on recomposition.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only Enter and Exit change the hover flag. Press, Move and other event
                        // types fall through the when without any effect.
                        when (event.type) {
                            PointerEventType.Enter -> isHovered = true
                            PointerEventType.Exit -> isHovered = false
                        }
                    }
                }
            }
    ) {
        // The button is shown only when edit, QR, create and expanded modes are all off.
        AnimatedVisibility(visible = !isEditMode && !isQrVisible && !createMode && !isExpanded) {
            IconButton(
                onClick = {
                    if (isSearchActive) {
                        // Closing also clears the search text, so the next time the menu opens it
                        // starts empty.
                        sharedScreenModel.showSearchMenu(false)
                        sharedScreenModel.updateSearchTxt("")
                    } else {
                        sharedScreenModel.showSearchMenu(true)
                        // onSearchOpened runs only when the menu opens, and before the focus
                        // request is launched.
                        onSearchOpened()
                        // Gives the search field focus once the menu is shown
                        scope.launch {
                            // The request waits in a coroutine on the caller's scope until the
                            // search field is composed.
                            focusAfterDelay(focusRequester)
                        }
                    }
                },
                modifier = Modifier
                    .size(55.dp)
                    .alpha(0.6f)
                    .background(MaterialTheme.colorScheme.tertiary, CircleShape)
            ) {
                Icon(
                    imageVector = if (isSearchActive) Icons.Default.Close else Icons.Default.Search,
                    contentDescription = "Search button",
                    tint = MaterialTheme.colorScheme.onTertiary
                )
            }
        }
    }
}

// ---- edit, grid, share, MIDI and expand buttons (DrawerUI.5) ----

/**
 * Draws a square-cornered card button used for the edit actions. The remembered interaction source
 * is kept per call site, and iconDesc defaults to iconName, so accessibility text matches the
 * label unless overridden.
 */
@Composable
private fun EditFAB(
    icon: ImageVector,
    iconName: String,
    iconTint: Color = Color.White,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    rippleColor: Color = Color.White,
    borderColor: Color = Color.White,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    shape: Shape = RoundedCornerShape(6.dp),
    iconDesc: String = iconName,
    onClick: () -> Unit
) {
    // The clickable modifier sits on the Card itself, so the bounded ripple is clipped to the
    // card's bounds.
    Card(
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = ripple(color = rippleColor, bounded = true),
            onClick = onClick
        ),
        shape = shape,
        border = BorderStroke(width = 1.dp, brush = Brush.linearGradient(listOf(borderColor, borderColor))),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        // The 10dp padding around a 32dp icon gives each edit button a 52dp square of content.
        Icon(
            imageVector = icon,
            contentDescription = iconDesc,
            tint = iconTint,
            modifier = Modifier.padding(10.dp).size(32.dp)
        )
    }
}

/**
 * The container and content colours are both primary; the icon stays visible because it sets its
 * own inverseOnSurface tint.
 */
@Composable
private fun AddGridFAB(onClick: () -> Unit) {
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier.padding(bottom = 8.dp),
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.primary
    ) {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.inverseOnSurface
        )
    }
}

/**
 * A secondary-coloured button whose content is a single note character in the default font.
 */
@Composable
private fun AddMusicNoteFAB(onClick: () -> Unit) {
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier.padding(bottom = 8.dp),
        containerColor = MaterialTheme.colorScheme.secondary,
        contentColor = MaterialTheme.colorScheme.secondary
    ) { Text("♫") }
}

/**
 * Combines the share button with its dropdown menu; the open state is owned by the caller through
 * isShareExpanded and toggled via onToggleShareExpanded.
 */
@Composable
private fun ShareFAB(
    isEditMode: Boolean,
    isShareExpanded: Boolean,
    onToggleShareExpanded: () -> Unit,
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit
) {
    // The Box anchors the DropdownMenu to the button, so the menu opens next to it.
    Box {
        FloatingActionButton(
            onClick = onToggleShareExpanded,
            modifier = Modifier.padding(bottom = 8.dp),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.outline
        ) { Icon(Icons.Default.ShareLocation, "Share", tint = MaterialTheme.colorScheme.inverseOnSurface) }
        // Dismissing (tapping outside or pressing back) calls the same toggle as the button, which
        // assumes the menu is open at that moment so the toggle closes it.
        DropdownMenu(
            expanded = isShareExpanded,
            onDismissRequest = onToggleShareExpanded,
            modifier = Modifier.background(MaterialTheme.colorScheme.errorContainer)
        ) {
            // Runs the QR action first and then toggles the menu closed.
            DropdownMenuItem(
                text = { Text("Code QR") },
                onClick = { onToggleQRCode(); onToggleShareExpanded() },
                leadingIcon = { Icon(Icons.Default.QrCode2, contentDescription = null) }
            )
            // Print is disabled only when isEditMode is true; otherwise it prints and then closes
            // the menu like the QR item.
            DropdownMenuItem(
                text = { Text("Imprimer") },
                onClick = { onTogglePrint(); onToggleShareExpanded() },
                leadingIcon = { Icon(Icons.Default.Print, contentDescription = null) },
                enabled = !isEditMode
            )
            // onExportMidi is passed straight through with no extra toggle call.
            DropdownMenuItem(
                text = { Text("Export MIDI") },
                onClick = onExportMidi,
                leadingIcon = { Icon(Icons.Default.MusicVideo, contentDescription = null) }
            )
        }
    }
}

/**
 * Opens the MIDI controls; its label is a single music-symbol character in the default font.
 */
@Composable
private fun MidiCtrlFAB(onClick : () -> Unit) {
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier.padding(bottom = 8.dp),
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.outline
    ) { Text("𝄴") }
}

/**
 * The Settings icon here toggles the caller's expanded state rather than opening a settings
 * screen.
 */
@Composable
private fun ExpandFAB(onClick: () -> Unit) {
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier.padding(bottom = 8.dp),
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.outline
    ) {
        Icon(
            Icons.Default.Settings,
            contentDescription = "Settings",
            tint = MaterialTheme.colorScheme.inverseOnSurface
        )
    }
}

// ---- state readers and setters (DrawerUI.8) ----

// State readers and writers for the screen's dialogs, playlists and keyboard,
// plus the composable that builds the drawer content.
private fun readIsFullScreenEnabled(isFullScreenEnabled: State<Boolean>) = isFullScreenEnabled.value

private fun readIsEditMode(isEditMode: State<Boolean>) = isEditMode.value

private fun readCreateMode(createMode: State<Boolean>) = createMode.value

private fun readCodeContent(codeContent: MutableState<String>) = codeContent.value

/**
 * Public setter for the editor text. Each call replaces the whole string, so readers recompose
 * with the new content.
 */
fun writeCodeContent(codeContent: MutableState<String>, value: String) { codeContent.value = value }

/**
 * Unwraps the Dp into a raw Float in dp units, so 280.dp reads back as 280f.
 */
private fun readKeyboardHeight(keyboardHeightDp: MutableState<Dp>) = keyboardHeightDp.value.value

private fun writeKeyboardHeight(
    keyboardHeightDp: MutableState<Dp>,
    value: Float,
) {
    // Inverse of the reader above: 280f is stored as 280.dp, so a round trip keeps the number
    // unchanged.
    keyboardHeightDp.value = value.dp
}

private fun readPlaylistActive(playlistActive: State<String?>) = playlistActive.value

private fun readShowPrintSettings(showPrintSettings: MutableState<Boolean>) = showPrintSettings.value

private fun writeShowPrintSettings(showPrintSettings: MutableState<Boolean>, value: Boolean) { showPrintSettings.value = value }

private fun hidePrintSettingsAndExport(pdfExportAction: (PrintSettings) -> Unit, showPrintSettings: MutableState<Boolean>, settings: PrintSettings) {
    // The print settings dialog is hidden before the export callback runs, so the flag is already
    // false when the export starts.
    writeShowPrintSettings(showPrintSettings, false)
    pdfExportAction(settings)
}

private fun readExpandedDropdown(expandedDropdown: MutableState<Boolean>) = expandedDropdown.value

private fun writeExpandedDropdown(expandedDropdown: MutableState<Boolean>, value: Boolean) { expandedDropdown.value = value }

private fun readPlaylistNames(playlistNames: State<List<String>>) = playlistNames.value

fun readSelectedPlaylist(selectedPlaylist: State<String?>) = selectedPlaylist.value

private fun readCurrentPlaylistRawText(currentPlaylistRawText: State<String>) = currentPlaylistRawText.value

private fun readPlaylists(playlists: State<List<PlaylistUi>>) = playlists.value

private fun readFavoritePaths(favoritePaths: State<List<DrawerItem>>) = favoritePaths.value

/**
 * Public reader for the numeric keyboard mode, paired with the private setter below.
 */
fun readIsNumericKeyboard(isNumericKeyboard: MutableState<Boolean>) = isNumericKeyboard.value

private fun writeIsNumericKeyboard(isNumericKeyboard: MutableState<Boolean>, value: Boolean) { isNumericKeyboard.value = value }

/**
 * Public reader for whether the custom keyboard is shown. Only the private setter below changes it
 * from this file.
 */
fun readIsCustomKeyboardVisible(isCustomKeyboardVisible: MutableState<Boolean>) = isCustomKeyboardVisible.value

private fun writeIsCustomKeyboardVisible(isCustomKeyboardVisible: MutableState<Boolean>, value: Boolean) { isCustomKeyboardVisible.value = value }

private fun readIsScrollKeyboardGuard(isScrollKeyboardGuard: MutableState<Boolean>) = isScrollKeyboardGuard.value

/**
 * Public setter for the scroll guard flag. It writes the given value as is, with no toggle or
 * check.
 */
fun writeIsScrollKeyboardGuard(isScrollKeyboardGuard: MutableState<Boolean>, value: Boolean) { isScrollKeyboardGuard.value = value }

/**
 * The scroll guard token is a plain Int holder. Its setter below stores whatever number it is
 * given and derives nothing itself.
 */
fun readScrollGuardToken(scrollGuardToken: MutableState<Int>) = scrollGuardToken.value

private fun writeScrollGuardToken(scrollGuardToken: MutableState<Int>, value: Int) { scrollGuardToken.value = value }

// ---- keyboard helpers (DrawerUI.9) ----

// Hides both the custom and the system keyboard and arms the scroll guard;
// the token lets only the latest request release the guard.
private fun hideSearchKeyboards(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    isCustomKeyboardVisible: MutableState<Boolean>,
    scrollGuardToken: MutableState<Int>,
    isScrollKeyboardGuard: MutableState<Boolean>,
) {
    isCustomKeyboardVisible.value = false
    keyboardController?.hide()
    // Each call bumps the token, so overlapping requests don't clear each other's guard. If the
    // token goes 3 then 4, the coroutine that captured 3 finds 4 and leaves the guard set; only
    // the one holding 4 clears it.
    scrollGuardToken.value = scrollGuardToken.value + 1
    val token = scrollGuardToken.value
    isScrollKeyboardGuard.value = true
    // The coroutine hides the keyboard a second time and only then clears the guard, so the guard
    // stays set at least until the launched work runs.
    scope.launch {
        keyboardController?.hide()
        if (scrollGuardToken.value == token) {
            isScrollKeyboardGuard.value = false
        }
    }
}

// Switches between the numeric and the text keyboard; the text keyboard
// needs focus and the system keyboard brought back.
private fun toggleNumericKeyboard(
    scope: CoroutineScope,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    // The value is flipped first and the new value is tested. Going from numeric to text (true to
    // false) requests focus and shows the system keyboard; going to numeric only shows the custom
    // keyboard.
    isNumericKeyboard.value = !isNumericKeyboard.value
    isCustomKeyboardVisible.value = true
    if (!isNumericKeyboard.value) {
        scope.launch {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }
}

// ---- search toggle, refresh, new score, keyboards, vertical title (DrawerUI.10) ----

// Opens the search menu (showing the custom keyboard and focusing the field) or closes it and clears the query.
private fun onSearchToggleClick(
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester
) {
    // Closing clears both the model query and the local field, so reopening starts empty;
    // TextRange.Zero puts the cursor at the start.
    if (isSearchActive.value) {
        sharedScreenModel.showSearchMenu(false)
        sharedScreenModel.updateSearchTxt("")
        textInput.value = TextFieldValue("", TextRange.Zero)
    } else {
        sharedScreenModel.showSearchMenu(true)
        isCustomKeyboardVisible.value = true
        // Focus is requested in a coroutine on the given scope rather than directly in the click
        // handler.
        scope.launch { focusRequester.requestFocus() }
    }
}

@Composable
private fun SearchToggleIcon(isSearchActive: State<Boolean>) {
    // The icon follows the current state: Close while search is active, Search otherwise.
    val vector = if (isSearchActive.value) {
        Icons.Default.Close
    } else {
        Icons.Default.Search
    }
    Icon(
        vector,
        contentDescription = "Btn search",
        modifier = Modifier.size(30.dp),
        tint = MaterialTheme.colorScheme.onTertiary
    )
}

private fun onRefreshClick(
    sharedScreenModel: SharedScreenModel,
    midiFile: String,
    isExpanded: State<Boolean>,
    refreshTrigger: MutableState<Int>
) {
    // Flips the FAB expansion, then bumps the counter so anything keyed on it sees a new value (3
    // becomes 4) before midiFile is reloaded.
    sharedScreenModel.setExpandedFAB(!isExpanded.value)
    refreshTrigger.value = refreshTrigger.value + 1
    sharedScreenModel.loadNewSong(midiFile)
}

// Slide offset: the content moves by its full height.
private fun fullHeightSpec5(fullHeight: Int): Int {
    return fullHeight
}

/**
 * Same identity mapping as fullHeightSpec5: a full height of 800 gives an offset of 800.
 */
private fun fullHeightSpec6(fullHeight: Int): Int {
    return fullHeight
}

private fun createNewFABClick(
    isAndroid: Boolean,
    createMode: State<Boolean>,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    partMtdata: PartitionMetadata
) {
    // The new solfa is built from the metadata before create mode is flipped.
    solfaScreenModel.newSolfa(partMtdata)
    val newMode = !createMode.value
    sharedScreenModel.toggleCreateMode(newMode)
    // This passes createMode.value as read at this point, not newMode.
    sharedScreenModel.toggleEditorMode(createMode.value)
    // Only non-Android platforms also toggle source mode.
    if (!isAndroid) sharedScreenModel.toggleSourceMode()
}

private fun onTextInputChange(textInput: MutableState<TextFieldValue>, value: TextFieldValue) {
    textInput.value = value
}

private fun onKeyboardHeightChange(keyboardHeightDp: MutableState<Dp>, height: Dp) {
    keyboardHeightDp.value = height
}

// Hides both the custom keyboard and the system keyboard.
private fun hideSearchKeyboards(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    isCustomKeyboardVisible: MutableState<Boolean>
) {
    // The custom keyboard flag is cleared first. clearFocus(true) forces focus off the field, and
    // hide is skipped when there is no keyboard controller.
    isCustomKeyboardVisible.value = false
    focusManager.clearFocus(true)
    keyboardController?.hide()
}

// Song title written vertically, as wide as the available height.
@Composable
private fun BoxWithConstraintsScope.SongTitleBox(songTitle: String) {
    // maxHeight comes from the BoxWithConstraints scope. It becomes the text width because the 90
    // degree rotation turns that width into vertical length: a 600dp tall area gives a 600dp line
    // standing upright. requiredWidth lets the text ignore the narrower width constraint of its
    // parent.
    val screenHeight = maxHeight
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = songTitle,
            modifier = Modifier
                .requiredWidth(screenHeight)
                .graphicsLayer(rotationZ = 90f),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/**
 * Identity mapping: the offset equals the full height passed in.
 */
private fun fullHeightSpec8(fullHeight: Int): Int {
    return fullHeight
}

/**
 * Identity mapping like fullHeightSpec8: a height of 500 yields 500.
 */
private fun fullHeightSpec9(fullHeight: Int): Int {
    return fullHeight
}

// ---- QR and search overlays, partition pick, keyboards (DrawerUI.11) ----

// QR Code Dialog Overlay
@Composable
private fun AnimatedVisibilityScope.qrCodeOverlay(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    qrData: SharedScreenModel.QRData?,
) {
    // When qrData is null, both the playlist name and the raw text reach QRDisplay as null. The
    // dismiss lambda is remembered per sharedScreenModel, so the same instance is kept across
    // recompositions.
    QRDisplay(
        sharedScreenModel,
        solfaScreenModel.fileRepository,
        qrData?.playlistName,
        qrData?.rawText,
        remember(sharedScreenModel) { { sharedScreenModel.hideQRCode() } },
    )
}

private fun onPartitionPicked(
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    isAndroid: Boolean,
    createMode: State<Boolean>,
    partMtdata: PartitionMetadata,
) {
    // The new solfa is built from the picked metadata before any mode flag changes.
    solfaScreenModel.newSolfa(partMtdata)
    sharedScreenModel.toggleCreateMode(!createMode.value)
    // This reads createMode again after the create toggle, so the value editor mode gets depends
    // on whether that State has already changed.
    sharedScreenModel.toggleEditorMode(createMode.value)
    // Source mode is toggled only off Android.
    if (!isAndroid) {
        sharedScreenModel.toggleSourceMode()
    }
}

// Search overlay shown inside AnimatedVisibility
@Composable
private fun AnimatedVisibilityScope.searchOverlay(
    lastPlaylistPaths: Set<String>,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope,
    hideSearchKeyboards: () -> Unit,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    filteredSongs: State<List<DrawerItem>>,
    favoritePaths: State<List<DrawerItem>>,
    keyboardHeightDp: MutableState<Dp>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
) {
    // The current values are read here, so each recomposition passes fresh snapshots to the card.
    // Favorites become a set, which drops duplicate items.
    SearchOverlayCard(
        isSearchActive.value,
        textInput.value,
        filteredSongs.value,
        favoritePaths.value.toSet(),
        lastPlaylistPaths,
        keyboardHeightDp.value,
        isAndroid,
        isAndroidLandscape,
        isNumericKeyboard.value,
        isCustomKeyboardVisible.value,
        sharedScreenModel,
        solfaScreenModel,
        midiFile,
        scope,
        hideSearchKeyboards,
    )
}

// ── Focus / pointer helpers ──────────────────────────────────
private fun closeKeyboards(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    isCustomKeyboardVisible: MutableState<Boolean>,
) {
    // The custom keyboard is hidden first. Focus is then force-cleared, and the system keyboard is
    // hidden only when a controller exists.
    isCustomKeyboardVisible.value = false
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}

// ---- edit, search and export buttons (DrawerUI.18) ----

// Contents of the animated button groups shown by MainFloatingActionButtons.

@Composable
private fun AnimatedVisibilityScope.UndoEditFAB(onUndoEdit: () -> Unit) {
    MyFAB(
        onClick = onUndoEdit,
        icon = Icons.AutoMirrored.Default.Undo
    )
}

@Composable
private fun AnimatedVisibilityScope.SaveEditFAB(onSaveEdit: () -> Unit) {
    MyFAB(
        onClick = onSaveEdit,
        icon = Icons.Filled.SaveAs
    )
}

@Composable
private fun AnimatedVisibilityScope.CloseEditFAB(onCloseEdit: () -> Unit) {
    MyFAB(
        onClick = onCloseEdit,
        icon = Icons.Default.Close
    )
}

@Composable
private fun AnimatedVisibilityScope.SearchToggleButton(onToggleSearch: () -> Unit, isSearchActive: Boolean) {
    // The icon shows Close while isSearchActive is true and Search otherwise, but the same
    // onToggleSearch fires in both states, so the caller must flip the flag for the icon to
    // change.
    MyFAB(
        onClick = onToggleSearch,
        icon = if (isSearchActive) Icons.Default.Close else Icons.Default.Search,
    )
}

@Composable
private fun AnimatedVisibilityScope.ExportButtons(
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit
) {
    // The export buttons sit 8.dp apart, wider than the grid pair's 4.dp, in the order QR code,
    // print, then onExportMidi.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MyFAB(onClick = onToggleQRCode, icon = Icons.Filled.QrCode2)
        MyFAB(onClick = onTogglePrint, icon = Icons.Filled.Print)
        MyFAB(onClick = onExportMidi, icon = Icons.Filled.AudioFile)
    }
}

// ---- MIDI button and volume (DrawerUI.19) ----

@Composable
private fun MidiControlFab(onToggleMidiCtrl: () -> Unit, scope: AnimatedVisibilityScope) {
    MyFAB(
        onClick = onToggleMidiCtrl,
        icon = Icons.Filled.PlayCircle
    )
}

private fun applyVolume(sharedScreenModel: SharedScreenModel, newVolume: Float) = sharedScreenModel.setVolume(newVolume)

// ---- landscape buttons (DrawerUI.21) ----

/*
 * Lays out a right-aligned column of floating action buttons whose set depends on two caller-owned
 * flags. In edit mode it shows undo, save, close and a grid minus/plus pair; otherwise it shows a
 * share row with QR code, print and MIDI export, but only while isShareExpanded is true. The
 * function keeps no state and forwards every click to its matching callback, so the caller must
 * flip the flags itself.
 */

/**
 * Each group has its own AnimatedVisibility, so flipping isEditMode slides the edit groups out
 * while the share group slides in.
 */
@Composable
fun LandscapeFloatingActionButtons(isEditMode: Boolean, isShareExpanded: Boolean, onUndoEdit: () -> Unit, onSaveEdit: () -> Unit, onCloseEdit: () -> Unit, onDescGrid: () -> Unit, onAddGrid: () -> Unit, onToggleQRCode: () -> Unit, onTogglePrint: () -> Unit, onExportMidi: () -> Unit, spacing: Dp) {
    // The spacing value separates the groups vertically, and End alignment keeps the narrower rows
    // flush with the right edge.
    Column(verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.End) {
        // Each group slides in and out by half of its own width.
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            MyFAB(onUndoEdit, icon = Icons.AutoMirrored.Default.Undo)
        }
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            MyFAB(onSaveEdit, icon = Icons.Filled.SaveAs)
        }
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            MyFAB(onCloseEdit, icon = Icons.Default.Close)
        }
        AnimatedVisibility(visible = isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            // Minus and plus share one visibility block so they slide as a pair, 4.dp apart;
            // onDescGrid is wired to the Remove icon.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MyFAB(onDescGrid, 35.dp, Icons.Default.Remove)
                MyFAB(onAddGrid, 35.dp, Icons.Default.Add)
            }
        }
        // Because the share row sits inside two visibility blocks, it shows only when isEditMode
        // is false and isShareExpanded is true, so edit mode hides it even if the share flag stays
        // set.
        AnimatedVisibility(visible = !isEditMode, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
            Column(horizontalAlignment = Alignment.End) {
                AnimatedVisibility(visible = isShareExpanded, enter = slideInHorizontally { it / 2 }, exit = slideOutHorizontally { it / 2 }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The three share buttons get 55.dp, unlike the 35.dp grid pair, and sit
                        // 6.dp apart.
                        MyFAB(onToggleQRCode, 55.dp, Icons.Filled.QrCode2)
                        MyFAB(onTogglePrint, 55.dp, Icons.Filled.Print)
                        MyFAB(onExportMidi, 55.dp, Icons.Filled.AudioFile)
                    }
                }
            }
        }
    }
}

// ---- landscape MIDI and close buttons, offsets, volume (DrawerUI.22) ----

/**
 * Integer division truncates toward zero, so 55 gives 27 and -55 gives -27.
 */
private fun midiFabEnterOffset(it: Int): Int = it / 2

private fun midiFabExitOffset(it: Int): Int = it / 2

@Composable
private fun AnimatedVisibilityScope.midiControlFab(
    onToggleMidiCtrl: () -> Unit
){
    // This button uses MyFAB's default size, not the share button's explicit 55 dp.
    MyFAB(
        onClick = onToggleMidiCtrl,
        icon = Icons.Filled.PlayCircle
    )
}

private fun closeFabEnterOffset(it: Int): Int = it / 2

private fun closeFabExitOffset(it: Int): Int = it / 2

@Composable
private fun AnimatedVisibilityScope.expandToggleFab(
    onToggleExpandedFAB: () -> Unit
){
    MyFAB(
        onClick = onToggleExpandedFAB,
        icon = Icons.Filled.Close,
        isOpaque = false
    )
}

private fun collapsedFabEnterOffset(it: Int): Int = it / 2

private fun collapsedFabExitOffset(it: Int): Int = it / 2

private fun changeVolume(sharedScreenModel: SharedScreenModel, newVolume: Float) {
    sharedScreenModel.setVolume(newVolume)
}

/**
 * Index and volume are passed through without any range check, so updateVoiceVolume alone decides
 * what happens with out-of-range values.
 */
private fun changeVoiceVolume(player: FMediaPlayer, index: Int, volume: Float) {
    player.updateVoiceVolume(index, volume)
}

// ---- keyboard state forwarders (DrawerUI.26) ----

/**
 * Forwards a note from the Solfa keyboard to the state's handler, if any.
 */
internal fun SolfaKeyboardState.onNoteInput(note: String) {
    onNoteInput?.invoke(note)
}

/**
 * Forwards a custom symbol from the Solfa keyboard to the state's handler, if any.
 */
internal fun SolfaKeyboardState.onCustomSymbol(symbol: String) {
    onCustomSymbol?.invoke(symbol)
}
