/*
 * Composes the main screen body inside the navigation drawer: it owns the local state for the
 * print settings, the settings, about and playlist dialogs, and the search keyboards, then hands
 * all of it to mainScreenWithDrawerLayout inside a full-size BoxWithConstraints. Song metadata and
 * the model's current grid data feed rememberPdfExportAction, which the print settings dialog uses
 * when the user confirms. Playlist names, the selection, the raw playlist text, the rendered
 * playlists and the favorites are collected from SharedScreenModel flows, so any emission
 * recomposes this function. Playlist actions are forwarded as CoroutineScope extensions. The
 * search field's TextFieldValue is re-synced from the model's search title whenever that title
 * changes.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.pdf.defaultPrintSettings
import mg.dot.pelvoro.pdf.rememberPdfExportAction
import mg.dot.pelvoro.getPlatform
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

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
    player: FMediaPlayer,
    solfaScrollState: ScrollState,
    isEditMode: State<Boolean>,
    isShareExpanded: MutableState<Boolean>,
    sourceContent: Ref.ObjectRef<String?>,
    codeContent: MutableState<String?>,
    originalPath: String?,
    refreshTrigger: MutableState<Any?>,
    isPos: State<Boolean>,
    currentPos: State<Float>,
    volumelevel: State<Float>,
    duration: State<Float>,
    content: (String, String, String) -> Unit,
    createMode: State<Boolean>,
    density: Density,
    qrData: SharedScreenModel.QRData,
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
    // Settings receives this as a plain Boolean value, so Settings cannot write back to this state
    // through that argument.
    val expandedDropdown = remember { mutableStateOf(false) }
    if (showSettingsDialog.value) {
        Settings(
            sharedScreenModel,
            { showSettingsDialog.value = false },
            expandedDropdown.value,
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
        sharedScreenModel.refreshPlaylistsUi()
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
            onShare = { name -> scope.onPlaylistShared(sharedScreenModel, drawerState, selectedPlaylist, name) },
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
        // The box's own scope is passed last, so the layout can read the available width and
        // height from this@BoxWithConstraints.
        mainScreenWithDrawerLayout(
            isAndroid,
            fullscreenController,
            solfaKeyboardState,
            isSearchActive,
            isNumericKeyboard,
            isCustomKeyboardVisible,
            isFullScreenEnabled,
            sharedScreenModel,
            toggleNumericKeyboard,
            scope,
            keyboardController,
            songTitle,
            scrollState,
            focusRequester,
            sharedInteractionSource,
            drawerState,
            isQrVisible,
            songKey,
            fileContent,
            solfaScreenModel,
            textInput,
            isScrollKeyboardGuard,
            saveLauncher,
            fileName,
            isExpanded,
            showMidiCtrl,
            player,
            solfaScrollState,
            isEditMode,
            isShareExpanded,
            sourceContent,
            codeContent,
            originalPath,
            showPrintSettings,
            midiFile,
            refreshTrigger,
            isPos,
            currentPos,
            volumelevel,
            duration,
            content,
            createMode,
            density,
            focusManager,
            qrData,
            lastPlaylistPaths,
            hideSearchKeyboards,
            filteredSongs,
            favoritePaths,
            keyboardHeightDp,
            this@BoxWithConstraints
        )
    }
}
