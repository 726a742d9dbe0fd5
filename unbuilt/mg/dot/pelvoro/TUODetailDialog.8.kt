/*
 * Supports a dialog for editing one entry's lyrics line by line. Each line sits in a text field
 * whose input is reshaped against the template fragment, and an invalid flag turns on the field's
 * error state and a green tooltip showing the expected format. Typed edits go through
 * applyLyricsEdit, which records per-stanza text in editedLyricsMap. saveDialogState then merges
 * those edits over the edit state's stanza map and hands one new TUOEditState to onSave.
 */
package mg.dot.pelvoro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.solfa.TUOEditState

// ==================================================================================
// HELPERS & TOOLTIPS
// ==================================================================================
    val tooltipText = @Composable {
        Text("Veuillez suivre ce format: $templateFragment")
    }

    @Composable
    fun TooltipScope.tooltipContent(isLyricsValid:Boolean) {
        // The tooltip appears only when the lyrics fail validation; with valid lyrics the scope
        // emits nothing.
        if (!isLyricsValid) {
            PlainTooltip(containerColor = Color(0xFF34EB71), contentColor = Color.White) {
                tooltipText()
            }
        }
    }

    // The displayed line is kept without leading spaces; the saved text always ends with a space.
    fun applyLyricsEdit(lyricsLyne: String) {
        // For "  la la" the field keeps "la la" and the stored value becomes "la la "; text
        // already ending in a space is stored as it is.
        var trimmed = lyricsLyne.trimStart()
        val dataToSave = if (trimmed.endsWith(" ")) trimmed else "$trimmed "
        lyricsLines[index] = trimmed
        val updatedMap = editState.lyricsByStanza.toMutableMap()
        // Line 0 is the shown stanza and each added line the stanza after it.
        editedLyricsMap[currentStanza + index] = dataToSave
        editState.copy(lyricsByStanza = updatedMap)
    }

    @Composable
    fun lyricsLineField(
        displayedLine: String,
        isEditable: Boolean,
        canAdd: Boolean,
        isLyricsValid: Boolean
    ) {
        // Remembered with no keys, so the same transform instance reaches the field across
        // recompositions.
        val transform = remember { { input: String -> transformLyricsInput(input, templateFragment) } }
        // Keyed on lyricsLines, index and editState, so the callback is rebuilt whenever any of
        // them changes.
        val onAction = remember(lyricsLines, index, editState) { { action:String ->
            applyLyricsEdit(action) } }

        // The field's error flag is the negation of isLyricsValid, so invalid lyrics mark the
        // field.
        MyTextEditField (displayedLine,13.sp,  null, Color.White,8.dp,SolidColor(Color.White),
            isEditable, canAdd, !isLyricsValid, transform, onAction)
    }

    @Composable
    fun lineToggleIcon(index: Int) {
        // Only index 0 gets the Add icon in the secondary colour; every other index gets Clear in
        // the tertiary colour, both at full opacity.
        Icon(
            if (index == 0) Icons.Default.Add else Icons.Default.Clear,
            "Ajouter enlever ligne lyrics",
            tint = if (index == 0)
                MaterialTheme.colorScheme.secondary.copy(1f)
            else
                MaterialTheme.colorScheme.tertiary.copy(1f)
        )
    }

    fun saveDialogState(
        editState: TUOEditState,
        editedLyricsMap: MutableMap<Int, String>,
        currentStanza: Int,
        lyricsLines: SnapshotStateList<String>,
        notes: SnapshotStateMap<Int, String>,
        originalNotes: SnapshotStateMap<Int, String>,
        originalLyricsByStz: MutableMap<Int, String>,
        globalIndex: Int,
        initialSep: String,
        onSave: (TUOEditState) -> Unit
    ) {
        // Because putAll runs after the copy, edited stanzas override entries from the edit state,
        // while stanzas that were not edited keep their existing text.
        val finalLyricsMap = editState.lyricsByStanza.toMutableMap()
        finalLyricsMap.putAll(editedLyricsMap)
        // If the shown stanza still has no entry, the first displayed line is used trimmed, or an
        // empty string when there are no lines.
        if (!finalLyricsMap.containsKey(currentStanza)) {
            finalLyricsMap[currentStanza] = lyricsLines.getOrNull(0)?.trim() ?: ""
        }
        // The notes maps are copied with toMap, and an empty marker is saved as an underscore. The
        // separator chosen at opening becomes selectPos, while newSep becomes the separator.
        onSave(
            TUOEditState(
                index = globalIndex,
                notesByStanza = notes.toMap(),
                originalNotesByStanza = originalNotes.toMap(),
                lyricsByStanza = finalLyricsMap,
                originalLyricsByStanza = originalLyricsByStz.toMutableMap(),
                template = templateFragment,
                marker = marker.ifEmpty { "_" },
                selectPos = initialSep,
                separator = newSep
            )
        )
    }
