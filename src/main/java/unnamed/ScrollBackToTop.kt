package unnamed

import androidx.compose.foundation.ScrollState

/**
 * A null scroll state leaves the call a no-op; it only scrolls back to offset 0.
 */
suspend fun scrollBackToTop(scrollState: ScrollState?) {
    // Scroll back to the top
    scrollState?.animateScrollTo(0)
}
