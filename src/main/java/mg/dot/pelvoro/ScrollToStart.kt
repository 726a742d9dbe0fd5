/*
 * Animates the scroll back to offset 0 and suspends until the scroll ends.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.ScrollState

suspend fun scrollToStart(scrollState: ScrollState) {
    scrollState.animateScrollTo(0)
}
