/*
 * If the current stanza isn't allowed, selects the first allowed stanza and scrolls back to the
 * top.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.ScrollState
import unnamed.SharedScreenModel

suspend fun screenSolfaContentScroll(
        isParsing: Boolean,
        stanza: Int,
        activeFilePath: String,
        nbStanzas: Int,
        playlistStanzas: List<Int>,
        sharedScreenModel: SharedScreenModel,
        scrollState: ScrollState,
) {
    if (!isParsing && activeFilePath.isNotBlank() && nbStanzas > 0) {
        // Playlist entries outside the song's range are dropped. For example, with 3 stanzas and
        // playlist [5, 2], only [2] is allowed, so stanza 1 becomes 2.
        val allowed =
                if (playlistStanzas.isEmpty()) (1..nbStanzas).toList()
                else playlistStanzas.filter { it in 1..nbStanzas }
        if (allowed.isNotEmpty() && stanza !in allowed) {
            sharedScreenModel.setStanza(allowed.first())
            scrollState.scrollTo(0)
        }
    }
}
