/*
 * Builds the app's main screen: a modal navigation drawer wrapping a scaffold with top bar, bottom
 * bar, a centered floating menu and a body that swaps between a loading overlay, a QR code view,
 * the song view, a file creation screen and a code editor. Almost all state comes from the shared
 * screen model's flows, collected here so any change recomposes the screen, and user actions are
 * sent back to that model or to the solfa model. Effects keep playback progress ticking, apply
 * fullscreen when the keyboard is hidden, load a default song on empty content and close the
 * drawer during editing. Back presses close whatever overlay is open.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FabPosition
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cafe.adriel.voyager.navigator.internal.BackHandler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Zero-width split points between a non-digit and a digit in either order, so splitting "abc12d"
 * gives "abc", "12" and "d".
 */
private val NATURAL_SPLIT_REGEX = "(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)".toRegex()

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

    val items by sharedScreenModel.drawerItems.collectAsState()
    val songTitle = sharedScreenModel.songTitle.collectAsState().value
    val filteredSongs by sharedScreenModel.filteredSongs.collectAsState()
    val key = sharedScreenModel.songKey.collectAsState().value
    val measure = sharedScreenModel.measure.collectAsState().value
    val stanza = sharedScreenModel.stanza.collectAsState().value
    val nbStanza = sharedScreenModel.nbStanzas.collectAsState().value
    val author = sharedScreenModel.songAuthor.collectAsState().value
    val composer = sharedScreenModel.songComposer.collectAsState().value
    val rhythm = sharedScreenModel.songRhythm.collectAsState().value

    // This scroll state goes to the bottom bar, while the song view receives the caller's
    // solfaScrollState.
    val drawerScrollState = rememberScrollState()

    val activePath = Solfa.currentFile
    val isSearchActive = sharedScreenModel.showSearchMenu.collectAsState()

    val focusRequester = remember { FocusRequester() }
    val isExpanded = sharedScreenModel.expandedFAB.collectAsState()
    val showMidiCtrl = sharedScreenModel.showMidiCtrl.collectAsState()

    val showShareChoiceState = remember { mutableStateOf(false) }

    //MIDI Player sy ny Lirainy Observer
    val isPlay = sharedScreenModel.isPlay().collectAsState()
    val isPos = sharedScreenModel.isPos().collectAsState()
    sharedScreenModel.isDragging()
    val currentPos = sharedScreenModel.currentPos.collectAsState()
    val duration = sharedScreenModel.duration.collectAsState()
    val midiFile = "whawyd3.mid"

    var refreshTrigger by remember { mutableStateOf(0) }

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
    val isFullScreen by sharedScreenModel.isFullScreen().collectAsState()
    val toggleFullScreen = LocalFullscreenController.current

    // IME visibility observation
    val imeInsets = WindowInsets.ime.asPaddingValues()
    // The IME inset has a non-zero bottom padding only while the on-screen keyboard is shown.
    val isImeVisible = imeInsets.calculateBottomPadding() > 0.dp

    // STRATEGY:
    // - If IME is visible: always bypass fullscreen (revert to normal)
    // - If search WAS active and just closed: restore fullscreen
    LaunchedEffect(isFullScreen, isSearchActive.value, isImeVisible) {
        // Nothing is applied while the keyboard is up; because the keyboard state is one of the
        // keys, the effect runs again once the keyboard hides and the current fullscreen value is
        // applied then.
        if (!isImeVisible) {
            // IME is hidden: apply fullscreen as usual
            toggleFullScreen(isFullScreen)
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

    // --- Fonction de sauvegarde propre ---
    val onSave: (String) -> Unit = { uri ->
        scope.launch {
            // On passe l'URI (dossier), le nom du fichier et le chemin actif
            solfaScreenModel.saveSolfaContentToUri(uri, activePathValue.substringAfterLast('/'), activePathValue)
        }
    }

    // The returned launcher is called with a suggested file name; the URI the user picks is handed
    // to onSave, which saves in a coroutine using the active file's name and path.
    val launchSaveFile = rememberFileSaveLauncher(onSave = onSave)
    val isVisible = sharedScreenModel.isQRCodeVisible().value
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
    var keyboardHeightDp by remember { mutableStateOf(0.dp) }


    // --- GESTION DU BACK BUTTON MAGASINA ---

// 1. La recherche (Fermeture de la barre)
    BackHandler(enabled = isSearchActive.value) {
        // Enabled only while the search bar is shown, so a back press hides the search.
        sharedScreenModel.showSearchMenu(false)
    }

// 2. Le contrôleur MIDI (Fermeture de l'overlay)
    BackHandler(enabled = showMidiCtrl.value) {
        sharedScreenModel.setMidiCtrl(false)
    }

// 3. Le QR code (Fermeture de l'affichage)
    BackHandler(enabled = isVisible) {
        // Both calls run so the QR display is toggled and its data hidden together, matching the
        // dismiss action of the QR screen below.
        sharedScreenModel.toggleQRCodeVisibility()
        sharedScreenModel.hideQRCode()
    }

// 4. Le menu FAB (Fermeture de l'expansion)
// On l'active seulement si le MIDI est caché
    BackHandler(enabled = !showMidiCtrl.value && isExpanded.value) {
        // Enabled only while the FAB menu is expanded, so flipping the value collapses it.
        sharedScreenModel.setExpandedFAB(!isExpanded.value)
    }

// 5. Le Drawer (Menu Bika)
    BackHandler(enabled = drawerState.isOpen) {
        // Closing the drawer is a suspending animation, so it must run inside the coroutine scope.
        scope.launch { drawerState.close() }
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
        drawerContent = {
            MenuItems(
                solfaScreenModel,
                sharedScreenModel,
                activePath,
                drawerState,
                scope,
                items,
                midiFile,
                showSettingsDialog,
                showPlaylistDialog,
                showAboutDialog
            )
        }
    ) {

        // In the top bar, saving suggests "<title>.sf", for example "Ave" becomes "Ave.sf"; when
        // the title is blank, null or "Solfa" the file name is used instead, so "hymn.sf" stays
        // "hymn.sf".
        Scaffold(
            topBar = {
                MagasinaTopAppBar(
                    sharedScreenModel = sharedScreenModel,
                    menuClick = {
                        scope.launch { drawerState.open() }
                    },
                    searchInSongClick = {
                        sharedScreenModel.showSearchMenu(true)

                    },
                    searchClick = {
                        scope.launch { drawerState.open() }
                        sharedScreenModel.showSearchMenu(true)
                        focusRequester.requestFocus()

                    },
                    playlistClick = {
                        showPlaylistDialog.value = true
                    },
                    helpClick = {
                    },
                    settingsClick = {
                        showSettingsDialog.value = true
                    },
                    aboutClick = {
                        showAboutDialog.value = true
                    },
                    qrReadClick = {
                        solfaScreenModel.processImageFromItem()
                    },
                    qrDisplayClick = {

                        solfaScreenModel.generateAndShareQr()

                    },
                    onEditOnClick = {
                        sharedScreenModel.setToolEditing(true)
                    },
                    createNewClick = {

                    },
                    onEditOffClick = {
                        sharedScreenModel.setToolEditing(false)
                    },
                    onSaveClick = {
                        val baseName =
                            (if (songTitle.isNullOrBlank() || songTitle == "Solfa")
                                fileName.removeSuffix(".sf")
                            else
                                songTitle)

                        launchSaveFile("$baseName.sf")
                    },
                    onExportTxtClick = {
                        solfaScreenModel.shareAsTxt()
                    },
                    onExportPdfClick = {
                        solfaScreenModel.shareAsPdf()
                    },
                    onMenuClick = {
                        scope.launch { drawerState.open() }
                    }
                )
            },
            bottomBar = {
                MagasinaBottomAppBar(
                    sharedScreenModel = sharedScreenModel,
                    isSearchActive = isSearchActive.value,
                    focusRequester = focusRequester,
                    fullscreenController = toggleFullScreen,
                    isFullScreen = isFullScreen,
                    createNewClick = {},
                    solfaScreenModel = solfaScreenModel,
                    solfaScrollState = drawerScrollState,
                    searchClick = {
                        scope.launch { drawerState.open() }
                        sharedScreenModel.showSearchMenu(true)
                        focusRequester.requestFocus()

                    }
                )
            },
            floatingActionButton = {
                MagasinaFabWithMenu(
                    isExpanded = isExpanded.value,
                    sharedScreenModel,
                    isFullScreen = isFullScreen,
                    fullscreenController = toggleFullScreen,
                    onScrollToTopClick = {
                        scope.launch {
                            // scrollTo takes a fraction of the scroll range, so 0f is the top.
                            sharedScreenModel.scrollTo(0f)
                        }
                    },
                    onScrollDownClick = {
                        scope.launch {
                            // A fraction of 1f scrolls to the end of the range.
                            sharedScreenModel.scrollTo(1f)
                        }
                    },
                    onClickAdd = {},
                )
            },
            floatingActionButtonPosition = FabPosition.Center,
        ) { paddingValues ->

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {

                // ON L'AFFICHE SI LA ZONE QR CODE EST VISIBLE
                if (isVisible) {
                    // The QR screen shows a loading state while the QR data is still null;
                    // dismissing it runs the same two calls as the QR back handler.
                    QRCodeDisplayScreen_(
                        qrData = displayResult,
                        isLoading = displayResult == null,
                        onDismiss = {
                            sharedScreenModel.toggleQRCodeVisibility()
                            sharedScreenModel.hideQRCode()
                        }
                    )
                } else {
                    // --- contenu normal qui scroll ---
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .zIndex(0f)
                    ) {
                        // Empty content shows a half-transparent overlay with a spinner; its
                        // clickable has no indication and an empty handler, so taps are taken by
                        // the overlay without any visible effect.
                        if (fileContent == "") {

                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.Black.copy(alpha = 0.5f))
                                    .clickable(
                                        indication = null,
                                        interactionSource = interactionSource
                                    ) {
                                        // rien faire si click
                                    }
                                    .zIndex(11.0f)
                                    .height(500.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator() // Chargement
                            }
                        } else {
                            // The callback ignores the index it receives and resets the scroll
                            // position to the top.
                            ShowSolfa(
                                sharedScreenModel,
                                rawContent,
                                filteredSongs,
                                solfaScrollState
                            ) { index ->
                                sharedScreenModel.scrollTo(0.00f)// clear vcm scroll
                            }
                        }
                    }

                    // The body swaps by create mode: the incoming content slides in from below
                    // (offset by its full height) and the outgoing content slides up and out, both
                    // with a fade.
                    AnimatedContent(
                        targetState = createMode.value,
                        transitionSpec = {
                            // Glisse depuis le bas vers le haut
                            (slideInVertically { height -> height } + fadeIn()) togetherWith
                                    (slideOutVertically { height -> -height } + fadeOut())
                        }
                    ) { isCreate ->
                        if (isCreate) {
                            // When the create screen reports a visibility change, tool editing
                            // follows that value and create mode is always switched off.
                            CreateFileScreen(
                                sharedScreenModel = sharedScreenModel,
                                fileName = fileName,
                                mainScaffoldPadding = paddingValues,
                                onScaffoldVisibilityChange = { isVisible ->
                                    sharedScreenModel.setToolEditing(isVisible)
                                    sharedScreenModel.setIsCreate(false)
                                }
                            )
                        } else if (isEditMode.value) {
                            // Every edit goes into the shared buffer and marks the file dirty;
                            // visibility changes set both tool editing and create mode to the
                            // reported value.
                            CodeViewer(
                                solfaScreenModel = solfaScreenModel,
                                sharedScreenModel = sharedScreenModel,
                                fileName = fileName,
                                originalFilePath = originalPath, // On passe l'original ici aussi
                                content = codeContent.value,
                                onContentChanged = { newContent ->
                                    codeContent.value = newContent
                                    sharedScreenModel.setFileDirty(true)
                                },
                                onScaffoldVisibilityChange = { isVisible ->
                                    sharedScreenModel.setToolEditing(isVisible)
                                    sharedScreenModel.setIsCreate(isVisible)
                                },
                                modifier = Modifier.fillMaxSize(),
                                toolBarVisibility = isEditMode.value,
                                mainScaffoldPadding = paddingValues
                            )
                        } else {
                            // In normal mode the MIDI controller is drawn, then the caller's
                            // content with the scaffold padding.
                            MagasinaShowMidiController()
                            content(paddingValues)
                        }
                    }

                }
            }

        }

        // The dialog host sits inside the drawer content but outside the scaffold, so dialogs are
        // composed over the whole screen no matter which body view is shown.
        mg.dot.pelvoro.ui.HandleAllDialogs_(
            drawerState = drawerState,
            scope = scope,
            showSettingsDialog = showSettingsDialog,
            showAboutDialog = showAboutDialog,
            showPlaylistDialog = showPlaylistDialog,
            items = items,
            solfaScreenModel = solfaScreenModel,
            sharedScreenModel = sharedScreenModel
        )
    }

}
