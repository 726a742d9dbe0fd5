/*
 * Adds the current song to a playlist or removes it from the selected one, then sets a status
 * message for the outcome.
 */
package mg.dot.pelvoro

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import unnamed.SharedScreenModel

suspend fun togglePlaylist(
    isInPlaylist: Boolean,
    sharedScreenModel: SharedScreenModel,
    activeFilePath: String,
    selectedPlaylistDelegate: State<String>,
    playlistMessageDelegate: MutableState<String?>,
    songTitleDelegate: State<String>
) {
    if (isInPlaylist) {
        // Removal targets the selected playlist by name, and the message reads that name again
        // after the call.
        sharedScreenModel.removeSongFromPlaylist(
            ScreenSolfa.getSelectedPlaylist(
                selectedPlaylistDelegate
            ), activeFilePath
        )
        ScreenSolfa.setPlaylistMessage(
            playlistMessageDelegate,
            "Retiré de « ${ScreenSolfa.getSelectedPlaylist(selectedPlaylistDelegate)} »"
        )
    } else {
        // Adding passes only the title and path, so the message takes its playlist name from the
        // result.
        val result = sharedScreenModel.addSongToPlaylist(
            ScreenSolfa.getSongTitle(songTitleDelegate), activeFilePath
        )
        ScreenSolfa.setPlaylistMessage(
            playlistMessageDelegate, when {
                // A null result means the add failed; otherwise alreadyPresent chooses between the
                // duplicate text and the success text.
                result == null -> "Erreur : ajout impossible"
                result.alreadyPresent -> "Déjà dans « ${result.playlistName} »"
                else -> "Ajouté à « ${result.playlistName} »"
            }
        )
    }
}
