/*
 * Wraps renaming a playlist from oldName to newName through the shared screen model as a suspend
 * call.
 */
package mg.dot.pelvoro.ui

import unnamed.SharedScreenModel

internal class RenamePlaylistSuspend (
    private val sharedScreenModel: SharedScreenModel,
    private val oldName: String,
    private val newName: String
){
    suspend operator fun invoke() {
        sharedScreenModel.renamePlaylist(oldName, newName)
    }
}
