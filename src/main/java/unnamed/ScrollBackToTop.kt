package unnamed

import androidx.compose.foundation.ScrollState

/**
 * A null scroll state leaves the call a no-op; the name aside, it only scrolls back to offset 0.
 */
suspend fun prevStanzaOrSong(scrollState: ScrollState?) {
    // Scroll back to the top
    scrollState?.animateScrollTo(0)
}
