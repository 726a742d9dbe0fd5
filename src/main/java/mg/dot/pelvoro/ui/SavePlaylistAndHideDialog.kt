/*
 * Saves the edited text under the selected playlist, then closes the dialog. Unlike loading, this
 * selects, starts and resets nothing.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import unnamed.SharedScreenModel

suspend fun savePlaylistAndHideDialog(
    sharedScreenModel: SharedScreenModel,
    updatedRawText: String,
    selectedPlaylist: State<String>,
    showPlaylistDialog: MutableState<Boolean>
) {
    sharedScreenModel.savePlaylist(selectedPlaylist.value, updatedRawText)
    showPlaylistDialog.value = false
}
