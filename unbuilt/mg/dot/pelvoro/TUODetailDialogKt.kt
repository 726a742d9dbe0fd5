/*
 * Small private Compose pieces for a note-editing dialog, plus helpers that write a voice's note
 * into a shared map and hand keyboard setup on to attachKeyboardToVoice. None of them keep state
 * of their own: the marker button and the popup it opens talk to each other only through the
 * MutableState holders the caller passes in. Note edits land in a SnapshotStateMap keyed by voice
 * index, so any composable reading that map recomposes after a write.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.ui.SolfaKeyboardState

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun markerButton(
    markerButtonPos: MutableState<LayoutCoordinates?>,
    showMarkerPopup: MutableState<Boolean>
) {
    val modifier = Modifier.size(22.dp)
    // Both callbacks are remembered once so they stay stable across recompositions.
    val onPositioned = remember { { coords: LayoutCoordinates -> markerButtonPos.value = coords } }
    // onGloballyPositioned runs after layout and again whenever the button moves, so
    // markerButtonPos stays null until the first layout and then holds the latest coordinates,
    // which the caller can use to place the popup.
    val markerModifier = modifier.onGloballyPositioned(onPositioned)
    // The click only raises the flag; showing and closing the popup is left to whoever reads
    // showMarkerPopup.
    val onClick = remember { { showMarkerPopup.value = true } }
    IconButton(
        onClick,
        markerModifier
    ) {
        Icon(Icons.Default.MoreVert, contentDescription = null)
    }
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun validationMessage(
    firstValidation: ValidNoteResult
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = firstValidation.message,
            color = if (firstValidation.isValid) Color.White else Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

private fun setNoteValue(notes: SnapshotStateMap<Int, String>, voice: Int, newValue: String) {
    // Adds an entry if the voice has none yet, and otherwise replaces it; because the map is
    // snapshot state, readers of that voice recompose.
    notes[voice] = newValue
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun voiceAnchorText(voiceAnchor: String) {
    Text(
        text = "Ancrée sur " + transformMusicalInput(voiceAnchor),
        fontSize = 11.sp
    )
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
@OptIn(ExperimentalMaterial3Api::class)
private fun voiceAnchorTooltip(voiceAnchor: String, tooltipBox: TooltipScope) {
    // PlainTooltip is an extension on TooltipScope, so it has to be called on the scope the
    // tooltip box supplies.
    tooltipBox.PlainTooltip(
        contentColor = Color.White,
        containerColor = Color.DarkGray
    ) {
        voiceAnchorText(voiceAnchor)
    }
}

private fun setNoteFromAnchor(notes: SnapshotStateMap<Int, String>, voice: Int, newValue: String) {
    // Same write as setNoteValue: the value for the voice is added or overwritten in place.
    notes[voice] = newValue
}

private fun attachKeyboardForVoice(
    voice: Int,
    isAndroid: Boolean,
    keyboardController: SoftwareKeyboardController?,
    notes: SnapshotStateMap<Int, String>,
    keyboardState: SolfaKeyboardState,
    selectedVoiceIndex: MutableState<Int?>,
    editState: TUOEditState,
    editedLyricsMap: SnapshotStateMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (String) -> Unit,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
    newSep: MutableState<String>,
    onDismiss: () -> Unit
) {
    // The arguments are passed by position, in the same order except that voice moves from first
    // to last, so both signatures must be kept in step.
    attachKeyboardToVoice(
        isAndroid,
        keyboardController,
        notes,
        keyboardState,
        selectedVoiceIndex,
        editState,
        editedLyricsMap,
        currentStanza,
        lyricsLines,
        originalNotes,
        originalLyricsByStz,
        globalIndex,
        initialSep,
        onSave,
        templateFragment,
        marker,
        newSep,
        onDismiss,
        voice
    )
}
