/*
 * Suspending wrapper that passes the selected string straight to SharedScreenModel.selectPlaylist.
 */
package mg.dot.pelvoro.ui

import unnamed.SharedScreenModel

suspend fun selectPlaylistTask(
    sharedScreenModel: SharedScreenModel,
    selected: String
) {
    sharedScreenModel.selectPlaylist(selected)
}
