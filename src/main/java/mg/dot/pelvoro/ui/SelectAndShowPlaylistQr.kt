/*
 * Selects the chosen playlist, shows a QR code from its name and the shared raw playlist text,
 * then suspends while the drawer closes.
 */
package mg.dot.pelvoro.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.State
import unnamed.SharedScreenModel

suspend fun selectAndShowPlaylistQr(
    sharedScreenModel: SharedScreenModel,
    drawerState: DrawerState,
    selectedPlaylist: State<String>
) {
    sharedScreenModel.selectPlaylist(selectedPlaylist.value)
    sharedScreenModel.showPlaylistQRCode(selectedPlaylist.value, sharedScreenModel.currentPlaylistRawText.value)
    drawerState.close()
}
