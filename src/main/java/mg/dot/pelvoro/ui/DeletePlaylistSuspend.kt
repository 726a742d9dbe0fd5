/*
 * Wraps deleting the named playlist through the shared screen model as a suspend call.
 */
package mg.dot.pelvoro.ui

import unnamed.SharedScreenModel

internal class DeletePlaylistSuspend (
    private val sharedScreenModel: SharedScreenModel,
    private val playlistName: String
){
    suspend operator fun invoke() {
        sharedScreenModel.deletePlaylist(playlistName)
    }
}
