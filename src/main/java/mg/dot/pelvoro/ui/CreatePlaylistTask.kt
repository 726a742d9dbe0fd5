/*
 * Suspending wrapper that passes the new playlist name to SharedScreenModel.createPlaylist.
 */
package mg.dot.pelvoro.ui

import unnamed.SharedScreenModel

suspend fun createPlaylistTask(
    sharedScreenModel: SharedScreenModel,
    newName: String
) {
    sharedScreenModel.createPlaylist(newName)
}
