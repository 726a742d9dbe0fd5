package mg.dot.pelvoro

import androidx.compose.runtime.snapshots.SnapshotStateList
import mg.dot.pelvoro.solfa.TUOEditState

/**
 * Manages lyrics updating logic for a single row.
 */
private fun updateLyricsForLine(
    displayedLine: String,
    line: String,
    lyricsLines: SnapshotStateList<String>,
    index: Int,
    editState: TUOEditState,
) {
    // Rows whose displayed text already matches are skipped, so nothing is rewritten.
    if (displayedLine != line) {
        // 1. Update the local UI snapshot list
        lyricsLines[index] = displayedLine

        // 2. Build an updated copy of the stanza lyrics map
        val updatedLyricsMap = editState.lyricsByStanza.toMutableMap()
        // Stanza keys start at 1, so row 0 maps to stanza 1.
        val stanzaIndex = index + 1
        updatedLyricsMap[stanzaIndex] = displayedLine
    }
}
