/*
 * Suspending wrapper that delegates entirely to SharedScreenModel.loadPlaylists, with no logic of
 * its own.
 */
package mg.dot.pelvoro.ui

import unnamed.SharedScreenModel

suspend fun loadPlaylistsTask(
    sharedScreenModel: SharedScreenModel
) {
    sharedScreenModel.loadPlaylists()
}
