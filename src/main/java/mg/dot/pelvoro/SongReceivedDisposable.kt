/*
 * Builds a disposable effect result whose dispose sets DeepLinkHandler.onSongReceived back to
 * null.
 */
package mg.dot.pelvoro

import androidx.compose.runtime.DisposableEffectResult

fun SongReceivedDisposable() : DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            DeepLinkHandler.onSongReceived = null
        }
    }
}
