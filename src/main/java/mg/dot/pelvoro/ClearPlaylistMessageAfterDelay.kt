/*
 * Clears a shown playlist message after 2.5 seconds; returns at once when no message is set.
 */
package mg.dot.pelvoro

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun clearPlaylistMessageAfterDelay(playlistMessageDelegate: MutableState<String?>) {
    if (ScreenSolfa.getPlaylistMessage(playlistMessageDelegate) == null) return
    delay(2500L)
    ScreenSolfa.setPlaylistMessage(playlistMessageDelegate, null)
}
