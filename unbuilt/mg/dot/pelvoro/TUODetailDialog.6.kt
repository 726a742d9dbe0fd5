/*
 * Helpers for a tune-editing dialog: they attach an on-screen solfa keyboard to a voice, step a
 * silent duration through an ordered list, move an index back or forward, and draw a dark tooltip.
 * Edits flow through shared snapshot maps: the keyboard callbacks write transformed note text into
 * notes and mirror that text into SolfaKeyboardState. The save paths copy those maps together with
 * the template and marker delegate values into a new TUOEditState and hand it to onSave. The
 * caller owns all the state passed in; these functions read or write it but never create it.
 */
package mg.dot.pelvoro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardDoubleArrowLeft
import androidx.compose.material.icons.filled.KeyboardDoubleArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.ui.SolfaKeyboardState

/**
 * Marks voiceIndex as selected, then, on Android only, shows the solfa keyboard with callbacks
 * bound to that voice. The note, symbol and backspace callbacks build the new raw text, run
 * transformMusicalInput on it, and store the result in both notes and the keyboard state, so the
 * two stay equal. onNextVoice calls this function again with (selected + 1) % 4, so voice 3 wraps
 * to 0 and the keyboard is shown again for the new voice.
 */
private fun attachKeyboardToVoice(
    isAndroid: Boolean,
    keyboardController: SoftwareKeyboardController?,
    notes: SnapshotStateMap<Int, String>,
    keyboardState: SolfaKeyboardState,
    selectedVoiceIndexDelegate: MutableState<Int>, // MutableState<Int>
    editState: TUOEditState,
    editedLyricsMap: SnapshotStateMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragmentDelegate: MutableState<String>, // MutableState<String>
    markerDelegate: MutableState<String>,          // MutableState<String>
    newSepDelegate: MutableState<String>,          // MutableState<String>
    onDismiss: () -> Unit,
    voiceIndex: Int
) {
    // Set before the platform check, so the selected voice changes even where no keyboard is
    // shown.
    selectedVoiceIndexDelegate.value = voiceIndex

    if (isAndroid) {
        // Safe call: with no controller nothing is hidden and the solfa keyboard is still shown.
        keyboardController?.hide()

        // A voice with no entry in notes starts from the empty string.
        val rawInitialText = notes[voiceIndex] ?: ""
        val formattedInitialText = transformMusicalInput(rawInitialText)

        keyboardState.setCurrentText(formattedInitialText)

        keyboardState.show(
            voiceIndex = voiceIndex,
            initialText = formattedInitialText,

            onNoteClick = { noteToAdd ->
                val currentText = notes[voiceIndex] ?: ""
                val newText = currentText + noteToAdd
                notes[voiceIndex] = transformMusicalInput(newText)
                keyboardState.setCurrentText(transformMusicalInput(newText))
            },
            onBackspace = {
                val currentText = notes[voiceIndex] ?: ""
                if (currentText.isNotEmpty()) {
                    // Retirer d'abord les marques d'octave finales, sinon le dernier caractère
                    val octaveMarkRegex = Regex("['`,\u2081\u2082\u2083\u2084\u2085\u00b9\u00b2\u00b3\u2074\u2075]+$")

                    // The regex is anchored at the end, so it matches only when the text ends in
                    // octave marks; the whole trailing run goes at once, e.g. "do''" becomes "do",
                    // while "do" becomes "d".
                    val newText = if (octaveMarkRegex.containsMatchIn(currentText)) {
                        currentText.replace(octaveMarkRegex, "")
                    } else {
                        currentText.dropLast(1)
                    }

                    // The shortened text goes through the same transformation as additions before
                    // it is stored.
                    notes[voiceIndex] = transformMusicalInput(newText)
                    keyboardState.setCurrentText(transformMusicalInput(newText))
                }
            },
            onSymbolClick = { symbol ->

                val currentText = notes[voiceIndex] ?: ""

                // Appliquer transformation AVANT de sauvegarder
                val newText = currentText + symbol
                notes[voiceIndex] = transformMusicalInput(newText)
                keyboardState.setCurrentText(transformMusicalInput(newText))
            },
            onValidateClick = {
                // Préserver TOUTES les strophes existantes (originales + modifiées)
                val finalLyricsMap = editState.lyricsByStanza.toMutableMap()
                finalLyricsMap.putAll(editedLyricsMap) // Ajoute les modifications de la strophe courante

                // Si la strophe courante n'existe pas, l'ajouter
                if (!finalLyricsMap.containsKey(currentStanza)) {
                    // Used only when neither editState nor editedLyricsMap has the current stanza;
                    // just the first line, trimmed, is kept, or "" when there are no lines.
                    finalLyricsMap[currentStanza] = lyricsLines.getOrNull(0)?.trim() ?: ""
                }

                val updatedNotes = notes.toMap()
                val updatedOriginal = originalNotes.toMap()
                val updatedLyricsByStz = originalLyricsByStz.toMutableMap()

                val templateForSave = templateFragmentDelegate.value
                val markerForSave = if (markerDelegate.value.isEmpty()) "_" else markerDelegate.value
                val separatorForSave = newSepDelegate.value

                val stateToSave = TUOEditState(
                    globalIndex = globalIndex,
                    notes = updatedNotes,
                    originalNotes = updatedOriginal,
                    lyricsByStanza = finalLyricsMap, // Toutes les strophes (anciennes + modifiée)
                    originalLyricsByStanza = updatedLyricsByStz,
                    syllableTemplate = templateForSave,
                    marker = markerForSave,
                    initialSeparator = initialSep,
                    separator = separatorForSave,
                    silentDuration = editState.silentDuration
                )
                onSave(stateToSave)
            },
            onCloseClick = {
                onDismiss()
            },
            onNextVoice = {
                // Passer à la voix suivante
                val nextVoice = (selectedVoiceIndexDelegate.value + 1) % 4
                attachKeyboardToVoice(
                    isAndroid = isAndroid,
                    keyboardController = keyboardController,
                    notes = notes,
                    keyboardState = keyboardState,
                    selectedVoiceIndexDelegate = selectedVoiceIndexDelegate,
                    editState = editState,
                    editedLyricsMap = editedLyricsMap,
                    currentStanza = currentStanza,
                    lyricsLines = lyricsLines,
                    originalNotes = originalNotes,
                    originalLyricsByStz = originalLyricsByStz,
                    globalIndex = globalIndex,
                    initialSep = initialSep,
                    onSave = onSave,
                    templateFragmentDelegate = templateFragmentDelegate,
                    markerDelegate = markerDelegate,
                    newSepDelegate = newSepDelegate,
                    onDismiss = onDismiss,
                    voiceIndex = nextVoice
                )
            }
        )
    }
}

/**
 * Saves a state whose silent duration is one step earlier in silentDurationOrder, keeping notes,
 * lyrics, template and marker from the current edit; initialSeparator and separator are not passed
 * here, unlike the keyboard's validate path.
 */
private fun decreaseSilentDuration(
    silentDurationOrder: List<String>,
    editState: TUOEditState,
    notes: SnapshotStateMap<Int, String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    globalIndex: Int,
    onSave: (TUOEditState) -> Unit,
    templateFragmentDelegate: MutableState<String>, // MutableState<String>
    markerDelegate: MutableState<String>           // MutableState<String>
) {
    // The index moves down by one and stops at 0; a duration not in the list gives -1 and also
    // lands on 0. With ["a", "b", "c"], "c" gives "b" and "a" stays "a". The list must not be
    // empty, since index 0 is read.
    val newDuration = silentDurationOrder.indexOf(editState.silentDuration).let { if (it > 0) it - 1 else 0 }.let { silentDurationOrder[it] }

    // toMap and toMutableMap copy the snapshot collections, so the saved state does not change
    // with later edits to the dialog's maps.
    val updatedNotes = notes.toMap()
    val updatedOriginal = originalNotes.toMap()
    val updatedLyricsByStz = originalLyricsByStz.toMutableMap()

    // The current stanza goes into lyricsByStanza as the lines joined with spaces, e.g.
    // ["a", "b"] becomes "a b". Other stanzas are carried over from editState, as in the validate
    // path of the keyboard.
    val finalLyricsMap = editState.lyricsByStanza.toMutableMap()
    finalLyricsMap[currentStanza] = lyricsLines.joinToString(" ")

    val templateForSave = templateFragmentDelegate.value
    // An empty marker is saved as "_", matching the keyboard's validate path.
    val markerForSave = if (markerDelegate.value.isEmpty()) "_" else markerDelegate.value

    val stateToSave = TUOEditState(
        globalIndex = globalIndex,
        notes = updatedNotes,
        originalNotes = updatedOriginal,
        lyricsByStanza = finalLyricsMap,
        originalLyricsByStanza = updatedLyricsByStz,
        syllableTemplate = templateForSave,
        marker = markerForSave,
        silentDuration = newDuration
    )
    onSave(stateToSave)
}

/**
 * The tint is LightGray while a lower step exists (index above 0) and DarkGray at the first entry
 * or when the duration is not in the list.
 */
@Composable
private fun SilentDurationDecreaseIcon(
    silentDurationOrder: List<String>,
    editState: TUOEditState
) {
    Icon(
        Icons.Default.KeyboardDoubleArrowLeft,
        "Diminuer z time",
        tint = if ((silentDurationOrder.indexOf(editState.silentDuration) > 0)) Color.LightGray else Color.DarkGray
    )
}

/**
 * Saves a state whose silent duration is one step later in silentDurationOrder, built the same way
 * as in decreaseSilentDuration.
 */
private fun increaseSilentDuration(
    silentDurationOrder: List<String>,
    editState: TUOEditState,
    notes: SnapshotStateMap<Int, String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    globalIndex: Int,
    onSave: (TUOEditState) -> Unit,
    templateFragmentDelegate: MutableState<String>, // MutableState<String>
    markerDelegate: MutableState<String>           // MutableState<String>
) {
    val currentIndex = silentDurationOrder.indexOf(editState.silentDuration)
    // The index grows only when the duration is found and is not yet the last entry; with ["a",
    // "b", "c"], "b" gives "c" and "c" stays "c".
    val newIndex = if (currentIndex != -1 && currentIndex < silentDurationOrder.lastIndex) {
        currentIndex + 1
    } else {
        currentIndex
    }
    val newDuration = silentDurationOrder[newIndex]

    val updatedNotes = notes.toMap()
    val updatedOriginal = originalNotes.toMap()
    val updatedLyricsByStz = originalLyricsByStz.toMutableMap()

    val finalLyricsMap = editState.lyricsByStanza.toMutableMap()
    // The current stanza is saved as all lines joined with spaces, overriding any entry from
    // editState.
    finalLyricsMap[currentStanza] = lyricsLines.joinToString(" ")

    val templateForSave = templateFragmentDelegate.value
    val markerForSave = if (markerDelegate.value.isEmpty()) "_" else markerDelegate.value

    val stateToSave = TUOEditState(
        globalIndex = globalIndex,
        notes = updatedNotes,
        originalNotes = updatedOriginal,
        lyricsByStanza = finalLyricsMap,
        originalLyricsByStanza = updatedLyricsByStz,
        syllableTemplate = templateForSave,
        marker = markerForSave,
        silentDuration = newDuration
    )
    onSave(stateToSave)
}

@Composable
private fun SilentDurationIncreaseIcon(
    silentDurationOrder: List<String>,
    editState: TUOEditState
) {
    // The tint is LightGray while the index is below lastIndex and DarkGray at the last entry; a
    // duration not in the list has index -1 and also gets LightGray.
    Icon(
        Icons.Default.KeyboardDoubleArrowRight,
        "Augmenter z time",
        tint = if ((silentDurationOrder.indexOf(editState.silentDuration) < silentDurationOrder.lastIndex)) Color.LightGray else Color.DarkGray
    )
}

/**
 * Moves the index down by one without a lower bound, e.g. 5 becomes 4 and 0 becomes -1, then
 * reports it.
 */
private fun goToPreviousIndex(
    onIndexChanged: (Int) -> Unit,
    currentIndexDelegate: MutableState<Int> // MutableState<Int>
) {
    currentIndexDelegate.value = currentIndexDelegate.value - 1
    // The callback reads the state after it is written, so it receives the same value the dialog
    // will show.
    onIndexChanged(currentIndexDelegate.value)
}

/**
 * Moves the index up by one without an upper bound, e.g. 5 becomes 6, then reports the new value
 * to onIndexChanged.
 */
private fun goToNextIndex(
    onIndexChanged: (Int) -> Unit,
    currentIndexDelegate: MutableState<Int> // MutableState<Int>
) {
    currentIndexDelegate.value = currentIndexDelegate.value + 1
    onIndexChanged(currentIndexDelegate.value)
}

/**
 * Declared on TooltipScope because PlainTooltip needs that receiver, so this can only be called
 * from a tooltip's content lambda; it shows the text in white at 12sp on a dark gray box.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TooltipScope.TooltipContent(
    tooltipText: String
) {
    PlainTooltip(
        containerColor = Color.DarkGray,
        contentColor = Color.White
    ) {
        Text(
            text = tooltipText,
            fontSize = 12.sp
        )
    }
}
