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
            saveLauncherAction(currentActiveFilePath, solfaScreenModel, chosenPath)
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
        items = mainScreenWithDrawerLambda9(items),
        solfaScreenModel = solfaScreenModel,
        sharedScreenModel = sharedScreenModel,
        currentFilePath = currentActivePath,
        drawerState = drawerState,
        scope = scope,
        onSongChange = { newSong ->
            onDrawerSongChange(sharedScreenModel, midiFile, newSong)
        },
        onSettings = { mainScreenWithDrawerLambda2(showSettingsDialog, true) },
        onPlaylist = { mainScreenWithDrawerLambda8(showPlaylistDialog, true) },
        onAbout = { mainScreenWithDrawerLambda5(showAboutDialog, true) }
    )
}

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
