/*
 * Builds the save and clear icon buttons of a detail dialog, each of which packs the dialog's
 * current editing state into a TUOEditState and passes it to the caller's onSave callback. The two
 * plain save paths differ only in the separator they write: an empty string or "/". The hairpin
 * save takes its separator from newSep and always writes the marker "_". Before saving, it clears
 * the pending hairpin flag on the shared screen model when that model's grid index matches this
 * entry. Clearing the marker writes "=" into the marker state and then saves an edit state that
 * carries only the index and that marker.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import mg.dot.pelvoro.solfa.TUOEditState
import unnamed.SharedScreenModel

/**
 * Copies the note and lyric maps with toMap and toMutableMap at click time, so later changes to
 * the SnapshotStateMaps do not alter the saved state. updatedLyrics always starts empty, and
 * separator is the empty string.
 */
private fun editSaveBlank(
    notes: SnapshotStateMap<String, String>,
    originalNotes: SnapshotStateMap<String, String>,
    originalLyricsByStz: SnapshotStateMap<String, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
) {
    val editState = TUOEditState(
        globalIndex = globalIndex,
        updatedNotes = notes.toMap(),
        originalNotes = originalNotes.toMap(),
        updatedLyrics = mutableMapOf<String, String>(),
        originalLyrics = originalLyricsByStz.toMutableMap(),
        extraMelodicFragment = templateFragment.value,
        // An empty marker is saved as "_"
        marker = marker.value.ifEmpty { "_" },
        initialSep = initialSep,
        separator = "",
    )
    onSave(editState)
}

/**
 * Builds the same state as editSaveBlank except that separator is "/". For example, marker "" and
 * fragment "x" give marker "_", extraMelodicFragment "x" and separator "/".
 */
private fun editSaveSlash(
    notes: SnapshotStateMap<String, String>,
    originalNotes: SnapshotStateMap<String, String>,
    originalLyricsByStz: SnapshotStateMap<String, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
) {
    val editState = TUOEditState(
        globalIndex = globalIndex,
        updatedNotes = notes.toMap(),
        originalNotes = originalNotes.toMap(),
        updatedLyrics = mutableMapOf<String, String>(),
        originalLyrics = originalLyricsByStz.toMutableMap(),
        extraMelodicFragment = templateFragment.value,
        // An empty marker is saved as "_"
        marker = marker.value.ifEmpty { "_" },
        initialSep = initialSep,
        separator = "/",
    )
    onSave(editState)
}

@Composable
private fun TUOSaveButton(
    isSeparator: Boolean,
    originalNotes: SnapshotStateMap<String, String>,
    originalLyricsByStz: SnapshotStateMap<String, String>,
    globalIndex: Int,
    onSave: (TUOEditState) -> Unit,
    notes: SnapshotStateMap<String, String>,
    initialSep: String,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
) {
    // The remembered lambdas read notes, templateFragment and marker when clicked rather than when
    // built, so edits made after the lambdas were created are still saved. Only a change of the
    // original maps, globalIndex or onSave rebuilds them.
    val onSaveBlank = remember(originalNotes, originalLyricsByStz, globalIndex, onSave) {
        { editSaveBlank(notes, originalNotes, originalLyricsByStz, globalIndex, initialSep, onSave, templateFragment, marker) }
    }
    val onSaveSlash = remember(originalNotes, originalLyricsByStz, globalIndex, onSave) {
        { editSaveSlash(notes, originalNotes, originalLyricsByStz, globalIndex, initialSep, onSave, templateFragment, marker) }
    }
    // When isSeparator is true, the button saves with a blank separator; when it is false, it
    // saves with "/". Both show the same check icon and differ only in their content description.
    if (isSeparator) {
        IconButton(onSaveBlank, modifier = Modifier.size(20.dp)) {
            Icon(Icons.Filled.Check, "Enregistrer : séparation vide", modifier = Modifier.size(16.dp))
        }
    } else {
        IconButton(onSaveSlash, modifier = Modifier.size(20.dp)) {
            Icon(Icons.Filled.Check, "Enregistrer : séparation /", modifier = Modifier.size(16.dp))
        }
    }
}

@Composable
private fun TUOHairPinSaveButton(
    originalNotes: SnapshotStateMap<String, String>,
    originalLyricsByStz: SnapshotStateMap<String, String>,
    globalIndex: Int,
    hairPinState: State<SharedScreenModel.HairPinEditState>,
    sharedScreenModel: SharedScreenModel,
    onSave: (TUOEditState) -> Unit,
    notes: SnapshotStateMap<String, String>,
    initialSep: String,
    templateFragment: MutableState<String>,
    newSep: MutableState<String>,
) {
    // Every value is read at click time. Unlike the fixed separators of the plain save buttons,
    // the separator comes from newSep, so an empty newSep saves an empty separator.
    val onClick = remember(originalNotes, originalLyricsByStz, globalIndex, hairPinState, sharedScreenModel, onSave) {
        {
            val notesMap = notes.toMap()
            val originalNotesMap = originalNotes.toMap()
            val originalLyricsMap = originalLyricsByStz.toMutableMap()
            val modifiedLyricsMap = mutableMapOf<String, String>()
            val extraMap = templateFragment.value
            val separatorChar = newSep.value
            // The hairpin save takes no marker state, so it always writes "_".
            val marker = "_"
            val editState = TUOEditState(
                  globalIndex = globalIndex,
                  updatedNotes = notesMap,
                  originalNotes = originalNotesMap,
                  updatedLyrics = modifiedLyricsMap,
                  originalLyrics = originalLyricsMap,
                  extraMelodicFragment = extraMap,
                  marker = marker,
                  initialSep = initialSep,
                  separator = separatorChar,
            )
            // Only the entry whose index equals the hairpin edit's gridIndex resets the pending
            // flag, and it does so before onSave runs. Other entries leave the flag unchanged.
            if (hairPinState.value.gridIndex == globalIndex) sharedScreenModel.setPendingHairPin(false)
            onSave(editState)
        }
    }
    IconButton(onClick, modifier = Modifier.size(22.dp)) {
        Icon(Icons.Filled.Draw, "Enregistrer", modifier = Modifier.size(16.dp))
    }
}

/**
 * Sets the marker state to "=" first, then saves an edit state built from globalIndex and that
 * marker alone, so every other TUOEditState field keeps its default.
 */
private fun clearMarkerEdit(globalIndex: Int, onSave: (TUOEditState) -> Unit, marker: MutableState<String>) {
    marker.value = "="
    onSave(TUOEditState(globalIndex = globalIndex, marker = marker.value))
}

@Composable
private fun TUOClearMarkerButton(globalIndex: Int, onSave: (TUOEditState) -> Unit, marker: MutableState<String>) {
    // The click lambda is rebuilt only when globalIndex or onSave changes.
    val onClick = remember(globalIndex, onSave) {
        { clearMarkerEdit(globalIndex, onSave, marker) }
    }
    IconButton(onClick, modifier = Modifier.size(22.dp)) {
        Icon(Icons.Filled.DeleteOutline, "Vider le marqueur", modifier = Modifier.size(16.dp))
    }
}
