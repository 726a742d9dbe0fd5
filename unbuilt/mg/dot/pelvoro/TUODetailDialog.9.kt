/*
 * Shows an editing popup for one time unit object at a given screen offset, plus a second
 * positioned popup for editing its marker. Working copies of the notes, lyrics, template fragment,
 * marker and separator are taken from editState, held in Compose state and handed to
 * TUODetailDialogContent, which reads and changes them. Confirming the marker popup normalizes the
 * old and new markers, combines them into one string and reports all working state through onSave
 * as a new TUOEditState. The private helpers at the end turn regex matches into replacement text.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.TimeUnitObject
import unnamed.SharedScreenModel

@Composable
fun TUODetailDialog(
        editState: TUOEditState,
        tuo: TimeUnitObject,
        currentStanza: Int,
        menuPosition: Offset,
        globalIndex: Int,
        isEditable: Boolean,
        canAdd: Boolean,
        sharedScreenModel: SharedScreenModel,
        anchorsByVoice: Map<Int, String>,
        onIndexChanged: (Int) -> Unit,
        onDismiss: () -> Unit,
        onSave: (TUOEditState) -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current

    // toList().toMutableStateMap() builds a new snapshot map from the pairs, so edits in the
    // dialog change this working copy rather than editState's map and cause recomposition.
    val notes = remember(globalIndex) { editState.notes.toList().toMutableStateMap() }
    val originalNotes = remember(globalIndex) { editState.originalNotes.toList().toMutableStateMap() }
    // Filled from editState.editedLyricsByStz despite its name, and passed back as
    // editedLyricsByStz when the marker is saved.
    val originalLyricsByStz = remember(globalIndex) { editState.editedLyricsByStz.toList().toMutableStateMap() }
    val editedLyricsMap = remember(globalIndex) { editState.editedLyricsMap.toList().toMutableStateMap() }

    // Every new globalIndex starts the inner index at 0.
    val currentIndexState = remember(globalIndex) { mutableStateOf(0) }
    val lyricsLines = remember(globalIndex) { mutableStateListOf<String>() }

    // Remembered without a key, so it is computed once for as long as this composable stays in the
    // composition.
    val isAndroid = remember { isAndroid() }

    val initialSep = editState.initialSep
    // Like the maps above, these states are keyed on globalIndex. They take fresh values from
    // editState whenever globalIndex changes.
    val templateFragmentState = remember(globalIndex) { mutableStateOf(editState.templateFragment) }
    val markerState = remember(globalIndex) { mutableStateOf(editState.marker) }
    val newSepState = remember(globalIndex) { mutableStateOf(initialSep) }

    // Not keyed on globalIndex, so the marker button position and popup visibility persist when
    // the index changes.
    val markerButtonPosState = remember { mutableStateOf(Offset.Zero) }
    val showMarkerPopupState = remember { mutableStateOf(false) }

    // Also unkeyed, so the chosen voice stays the same across index changes.
    val selectedVoiceIndex = remember { mutableStateOf(0) }

    val keyboardState = rememberSolfaKeyboardState()

    // toInt truncates the float offset, so x = 12.9 places the popup at 12.
    Popup(
        offset = IntOffset(menuPosition.x.toInt(), menuPosition.y.toInt()),
        onDismissRequest = onDismiss
    ) {
        // The surface is capped at 125 dp by 400 dp, and imePadding and navigationBarsPadding keep
        // its content above the soft keyboard and navigation bar.
        Surface(
            modifier = Modifier.widthIn(max = 125.dp)
                .heightIn(max = 400.dp)
                .imePadding()
                .navigationBarsPadding(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.75f)
        ) {

            TUODetailDialogContent(
                isAndroid = isAndroid,
                currentIndexState = currentIndexState,
                onIndexChanged = onIndexChanged,
                editState = editState,
                originalNotes = originalNotes,
                originalLyricsByStz = originalLyricsByStz,
                currentStanza = currentStanza,
                lyricsLines = lyricsLines,
                globalIndex = globalIndex,
                onSave = onSave,
                notes = notes,
                templateFragmentState = templateFragmentState,
                markerState = markerState,
                sharedScreenModel = sharedScreenModel,
                newSepState = newSepState,
                initialSep = initialSep,
                markerButtonPosState = markerButtonPosState,
                showMarkerPopupState = showMarkerPopupState,
                anchorsByVoice = anchorsByVoice,
                keyboardState = keyboardState,
                selectedVoiceIndexState = selectedVoiceIndex,
                isEditable = isEditable,
                canAdd = canAdd,
                keyboardController = keyboardController,
                onDismiss = onDismiss,
                editedLyricsMap = editedLyricsMap
            )


        }
    }

    // Drawn outside the main Popup at the position the content stores in markerButtonPosState, and
    // shown only while showMarkerPopupState is true.
    PositionedPopup(popupButtonPosition = markerButtonPosState.value, isPopupVisibleState = showMarkerPopupState) {
        // The current marker has its runs of whitespace collapsed before matching, so "Dô  dia
        // G" becomes "Dô dia G" and then "c:G". The match ignores case, and the vowel after D is
        // optional.
        MarkerEditPopup(
            onConfirm = { newMarker ->
                showMarkerPopupState.value = false
                val currentMarker = markerState.value.trim().replace("\\s+".toRegex(), " ")
                val regexModula = Regex("D(ô|o)?\\s*dia\\s*(C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B)", RegexOption.IGNORE_CASE)

                // "Dô dia X" / "D dia X" is shortened to "c:X"
                val modShort = regexModula.replace(currentMarker) { "c:${it.groupValues[2]}" }
                val newModShort = regexModula.replace(newMarker) { "c:${it.groupValues[2]}" }

                val modulaToAdd = newModShort.trim() + " "

                val markerToSave: String = if (TimeUnitObject._hasMarker) {
                    // When TimeUnitObject._hasMarker is true, the old and new markers are joined,
                    // so "c:F" and a new "D dia G" give "c:F c:G ".
                    modShort.trim() + " " + newModShort.trim() + " "
                } else {
                    // Otherwise only the new marker is kept, with a trailing space. The saved
                    // state always carries an empty editedLyricsMap, and lyrics travel only
                    // through editedLyricsByStz.
                    modulaToAdd
                };markerState.value = markerToSave;onSave(
                    TUOEditState(
                        globalIndex = globalIndex,
                        notes = notes.toMap(),
                        originalNotes = originalNotes.toMap(),
                        editedLyricsMap = mutableMapOf(),
                        editedLyricsByStz = originalLyricsByStz.toMutableMap(),
                        templateFragment = templateFragmentState.value,
                        marker = markerToSave,
                        initialSep = initialSep,
                        newSep = newSepState.value
                    )
                )
            }
        )
    }

}
/**
 * Returns as many underscores as the number in group 1, so "3" gives "___". A group that is not an
 * integer makes toInt throw NumberFormatException.
 */
private fun unpackLyricsRepeat(matchResult: MatchResult): CharSequence {
    return "_".repeat(matchResult.destructured.match.groupValues[1].toInt())
}
/**
 * Ignores matchResult and returns the text of the next comment match. It throws
 * NoSuchElementException if the iterator has no more matches.
 */
private fun unpackLyricsNextComment(commentsIterator: Iterator<MatchResult>, matchResult: MatchResult) = commentsIterator.next().value
/**
 * Behaves exactly like unpackLyricsNextComment: it returns the next comment's text and ignores
 * matchResult.
 */
private fun smartYLyricsNextComment(commentsIterator: Iterator<MatchResult>, matchResult: MatchResult)= commentsIterator.next().value
