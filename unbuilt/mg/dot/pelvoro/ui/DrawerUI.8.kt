/*
 * Holds small helpers that read or write Compose state holders owned by the caller, wrappers that
 * start coroutines for saving files and changing playlists, and one composable that builds the
 * drawer content. UI callbacks hand a value to a helper. The helper either writes it into a
 * MutableState, which makes every reader of that state recompose, or launches work on the passed
 * CoroutineScope against SharedScreenModel. None of these helpers keeps state of its own. They
 * only receive references, so two helpers given the same holder always see the same value.
 */
package mg.dot.pelvoro.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.pdf.PrintSettings
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

// State readers and writers for the screen's dialogs, playlists and keyboard,
// plus the composable that builds the drawer content.
private fun mainScreenWithDrawerLambda27(isFullScreenEnabled: State<Boolean>) = isFullScreenEnabled.value

private fun mainScreenWithDrawerLambda30(isEditMode: State<Boolean>) = isEditMode.value

private fun mainScreenWithDrawerLambda31(createMode: State<Boolean>) = createMode.value

private fun mainScreenWithDrawerLambda35(codeContent: MutableState<String>) = codeContent.value

/**
 * Public setter for the editor text. Each call replaces the whole string, so readers recompose
 * with the new content.
 */
fun mainScreenWithDrawerLambda36(codeContent: MutableState<String>, value: String) { codeContent.value = value }

private fun mainScreenWithDrawerLambda38Lambda37(
    scope: CoroutineScope,
    currentActiveFilePath: String?,
    solfaScreenModel: SolfaScreenModel,
    chosenPath: String?,
) {
    // A null chosenPath, such as a dismissed picker, launches nothing. Otherwise the save runs on
    // Dispatchers.IO, so the file work stays off the calling thread.
    if (chosenPath != null) {
        scope.launch(Dispatchers.IO) {
            saveLauncherAction(currentActiveFilePath, solfaScreenModel, chosenPath)
        }
    }
}

/**
 * Unwraps the Dp into a raw Float in dp units, so 280.dp reads back as 280f.
 */
private fun mainScreenWithDrawerLambda42(keyboardHeightDp: MutableState<Dp>) = keyboardHeightDp.value.value

private fun mainScreenWithDrawerLambda43(
    keyboardHeightDp: MutableState<Dp>,
    value: Float,
) {
    // Inverse of the reader above: 280f is stored as 280.dp, so a round trip keeps the number
    // unchanged.
    keyboardHeightDp.value = value.dp
}

private fun mainScreenWithDrawerLambda54(playlistActive: State<String?>) = playlistActive.value

private fun mainScreenWithDrawerLambda63Lambda56Lambda55(sharedScreenModel: SharedScreenModel, midiFile: String?, newSong: String) {
    // Loads midiFile's string form through the shared model each time the drawer reports a song
    // change.
    sharedScreenModel.loadNewSong(midiFile.toString())
}


@Composable
private fun mainScreenWithDrawerLambda63(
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
        items = mainScreenWithDrawerLambda9(items),
        solfaScreenModel = solfaScreenModel,
        sharedScreenModel = sharedScreenModel,
        currentFilePath = currentActivePath,
        drawerState = drawerState,
        scope = scope,
        onSongChange = { newSong ->
            mainScreenWithDrawerLambda63Lambda56Lambda55(sharedScreenModel, midiFile, newSong)
        },
        onSettings = { mainScreenWithDrawerLambda2(showSettingsDialog, true) },
        onPlaylist = { mainScreenWithDrawerLambda8(showPlaylistDialog, true) },
        onAbout = { mainScreenWithDrawerLambda5(showAboutDialog, true) }
    )
}


private fun mainScreenWithDrawerLambda242Lambda65(showPrintSettings: MutableState<Boolean>) = showPrintSettings.value

private fun mainScreenWithDrawerLambda242Lambda66(showPrintSettings: MutableState<Boolean>, value: Boolean) { showPrintSettings.value = value }

private fun mainScreenWithDrawerLambda242Lambda70Lambda69(pdfExportAction: (PrintSettings) -> Unit, showPrintSettings: MutableState<Boolean>, settings: PrintSettings) {
    // The print settings dialog is hidden before the export callback runs, so the flag is already
    // false when the export starts.
    mainScreenWithDrawerLambda242Lambda66(showPrintSettings, false)
    pdfExportAction(settings)
}

private fun mainScreenWithDrawerLambda242Lambda72(expandedDropdown: MutableState<Boolean>) = expandedDropdown.value

private fun mainScreenWithDrawerLambda242Lambda73(expandedDropdown: MutableState<Boolean>, value: Boolean) { expandedDropdown.value = value }

private fun mainScreenWithDrawerLambda242Lambda79(playlistNames: State<List<String>>) = playlistNames.value

fun mainScreenWithDrawerLambda242Lambda80(selectedPlaylist: State<String?>) = selectedPlaylist.value

private fun mainScreenWithDrawerLambda242Lambda81(currentPlaylistRawText: State<String>) = currentPlaylistRawText.value

private fun mainScreenWithDrawerLambda242Lambda83Lambda82(scope: CoroutineScope, sharedScreenModel: SharedScreenModel, selected: String) {
    // Each playlist operation starts its own coroutine on the caller's scope, and none is joined.
    // Two quick actions can therefore overlap and finish in either order.
    scope.launch { selectPlaylist(sharedScreenModel, selected) }
}

private fun mainScreenWithDrawerLambda242Lambda85Lambda84(scope: CoroutineScope, sharedScreenModel: SharedScreenModel, newName: String) {
    scope.launch { createPlaylist(sharedScreenModel, newName) }
}

private fun mainScreenWithDrawerLambda242Lambda87Lambda86(scope: CoroutineScope, sharedScreenModel: SharedScreenModel, oldName: String, newName: String) {
    scope.launch { renamePlaylist(sharedScreenModel, oldName, newName) }
}

private fun mainScreenWithDrawerLambda242Lambda89Lambda88(scope: CoroutineScope, sharedScreenModel: SharedScreenModel, playlistName: String) {
    scope.launch { deletePlaylist(sharedScreenModel, playlistName) }
}

private fun mainScreenWithDrawerLambda242Lambda93Lambda92(
    scope: CoroutineScope,
    sharedScreenModel: SharedScreenModel,
    selectedPlaylist: State<String?>,
    showPlaylistDialog: MutableState<Boolean>,
    updatedRawText: String,
) {
    // selectedPlaylist and showPlaylistDialog go in as holders rather than values. Anything
    // savePlaylistText reads from them is their value at that moment, not when the callback fired.
    scope.launch { savePlaylistText(sharedScreenModel, updatedRawText, selectedPlaylist, showPlaylistDialog) }
}

private fun mainScreenWithDrawerLambda242Lambda95Lambda94(
    scope: CoroutineScope,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String?,
    selectedPlaylist: State<String?>,
    items: State<List<DrawerItem>>,
    showPlaylistDialog: MutableState<Boolean>,
    updatedRawText: String,
) {
    // Does the same as the plain save above, but also hands over solfaScreenModel, midiFile and
    // the drawer items for the refresh step.
    scope.launch {
        savePlaylistTextAndRefresh(sharedScreenModel, updatedRawText, solfaScreenModel, midiFile, selectedPlaylist, items, showPlaylistDialog)
    }
}

private fun mainScreenWithDrawerLambda242Lambda97Lambda96(
    scope: CoroutineScope,
    sharedScreenModel: SharedScreenModel,
    drawerState: DrawerState,
    selectedPlaylist: State<String?>,
    item: String,
) {
    // The item string from the callback is not forwarded. The playlist to open is taken from the
    // selectedPlaylist holder instead.
    scope.launch { openPlaylistAndCloseDrawer(sharedScreenModel, drawerState, selectedPlaylist) }
}

private fun mainScreenWithDrawerLambda242Lambda100(playlists: State<List<PlaylistUi>>) = playlists.value

private fun mainScreenWithDrawerLambda242Lambda103(favoritePaths: State<List<DrawerItem>>) = favoritePaths.value

/**
 * Public reader for the numeric keyboard mode, paired with the private setter below.
 */
fun mainScreenWithDrawerLambda242Lambda105(isNumericKeyboard: MutableState<Boolean>) = isNumericKeyboard.value

private fun mainScreenWithDrawerLambda242Lambda106(isNumericKeyboard: MutableState<Boolean>, value: Boolean) { isNumericKeyboard.value = value }

/**
 * Public reader for whether the custom keyboard is shown. Only the private setter below changes it
 * from this file.
 */
fun mainScreenWithDrawerLambda242Lambda108(isCustomKeyboardVisible: MutableState<Boolean>) = isCustomKeyboardVisible.value

private fun mainScreenWithDrawerLambda242Lambda109(isCustomKeyboardVisible: MutableState<Boolean>, value: Boolean) { isCustomKeyboardVisible.value = value }

private fun mainScreenWithDrawerLambda242Lambda111(isScrollKeyboardGuard: MutableState<Boolean>) = isScrollKeyboardGuard.value

/**
 * Public setter for the scroll guard flag. It writes the given value as is, with no toggle or
 * check.
 */
fun mainScreenWithDrawerLambda242Lambda112(isScrollKeyboardGuard: MutableState<Boolean>, value: Boolean) { isScrollKeyboardGuard.value = value }

/**
 * The scroll guard token is a plain Int holder. Its setter below stores whatever number it is
 * given and derives nothing itself.
 */
fun mainScreenWithDrawerLambda242Lambda114(scrollGuardToken: MutableState<Int>) = scrollGuardToken.value

private fun mainScreenWithDrawerLambda242Lambda115(scrollGuardToken: MutableState<Int>, value: Int) { scrollGuardToken.value = value }
