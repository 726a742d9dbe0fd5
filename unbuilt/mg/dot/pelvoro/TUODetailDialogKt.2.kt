/*
 * Renders the body of the detail dialog for one grid position, laid out top to bottom as a fixed
 * header, a scrolling middle section and, off Android, a fixed close/save row. The composable
 * holds no state of its own beyond tooltip and scroll state. It reads and writes the MutableState,
 * SnapshotStateMap and SnapshotStateList objects passed in, so edits made here are visible to
 * whichever helper the caller or a button later runs. Buttons hand this state to helpers such as
 * decreaseSilentDuration, selectVoice or saveChanges, and each helper receives the notes, the
 * original notes and lyrics, the global index and onSave. Whether the current platform is Android
 * decides how voices are edited: Android shows solfa fields behind a click layer that opens the
 * solfa keyboard, and other platforms show plain text fields, lyric rows and explicit close/save
 * buttons.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.ui.SolfaKeyboardState
import unnamed.SharedScreenModel

// Content of the TUO detail dialog: the header with the silent duration and navigation buttons,
// the template fragment row with its marker tools, the four voice fields and the lyric rows.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TUODetailDialogContent(
    isAndroid: Boolean,
    currentIndexState: MutableState<Int>,
    onIndexChanged: (Int) -> Unit,
    editState: TUOEditState,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    globalIndex: Int,
    onSave: (String) -> Unit,
    notes: SnapshotStateMap<Int, String>,
    templateFragmentState: MutableState<String>,
    markerState: MutableState<String>,
    sharedScreenModel: SharedScreenModel,
    newSepState: MutableState<String>,
    initialSep: String,
    markerButtonPosState: MutableState<Offset>,
    showMarkerPopupState: MutableState<Boolean>,
    anchorsByVoice: Map<Int, String>,
    keyboardState: SolfaKeyboardState,
    selectedVoiceIndexState: MutableState<Int>,
    isEditable: Boolean,
    canAdd: Boolean,
    keyboardController: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    editedLyricsMap: SnapshotStateMap<Int, String>
) {
    // The outer column holds the header row, the scrolling section and the bottom button row, so
    // only the middle part scrolls while navigation and close/save stay in place.
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp).fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Position 0 shows silent-duration controls instead of a back button, since there is
            // no previous index to go to.
            if (currentIndexState.value == 0) {
                // The list gives the order the two buttons step through; each button's enabled
                // flag is derived from the current value's position in it.
                val silentDurationOrder = listOf("0", "4", "8", "A", "C", "E", "G", "K", "O", "S", "W")
                Row(
                    modifier = Modifier.width(125.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Enabled only above the first entry: with silentDuration "0" the index is 0
                    // and the button is disabled, and a value missing from the list gives indexOf
                    // -1, which also disables it.
                    IconButton(
                        onClick = {
                            decreaseSilentDuration(
                                silentDurationOrder, editState, notes, originalNotes, originalLyricsByStz,
                                currentStanza, lyricsLines, globalIndex, onSave, templateFragmentState, markerState
                            )
                        },
                        modifier = Modifier.size(20.dp),
                        enabled = silentDurationOrder.indexOf(editState.silentDuration) > 0
                    ) {
                        SilentDurationDecreaseIcon(silentDurationOrder, editState)
                    }
                    Text(
                        editState.silentDuration,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Enabled only below lastIndex (10): "W" sits at index 10 and disables it,
                    // while a value missing from the list gives -1 and leaves this button enabled.
                    IconButton(
                        onClick = {
                            increaseSilentDuration(
                                silentDurationOrder, editState, notes, originalNotes, originalLyricsByStz,
                                currentStanza, lyricsLines, globalIndex, onSave, templateFragmentState, markerState
                            )
                        },
                        modifier = Modifier.size(20.dp),
                        enabled = silentDurationOrder.indexOf(editState.silentDuration) < silentDurationOrder.lastIndex
                    ) {
                        SilentDurationIncreaseIcon(silentDurationOrder, editState)
                    }
                }
            }
            // The back arrow and the "N°" label appear only past index 0, so at index 0 the header
            // holds the duration controls and the forward arrow.
            if (currentIndexState.value > 0) {
                IconButton(
                    onClick = { goToPreviousIndex(onIndexChanged, currentIndexState) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null)
                }
                Text(
                    "N°${currentIndexState.value}",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The forward arrow is drawn at every index; any upper bound is left to goToNextIndex
            // and the caller's onIndexChanged.
            IconButton(
                onClick = { goToNextIndex(onIndexChanged, currentIndexState) },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(Icons.Default.ArrowForward, contentDescription = null)
            }
        }
        Spacer(modifier = Modifier.height(2.dp))
        // Template row, validation banner, voices and lyric rows all share this single scroll
        // state, which is remembered across recompositions of the dialog.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The bar-line toggle is hidden at global index 0 and whenever the fragment is
                // "-", so those positions can never get or lose a separator here.
                if (globalIndex != 0 && templateFragmentState.value != "-") {
                    Column(modifier = Modifier.width(20.dp)) {
                        // The pending separator value, not initialSep, decides both the tooltip
                        // wording and the toggle's state, so a toggle made in this session is
                        // reflected right away.
                        val isSeparator = newSepState.value == "/"
                        val tooltipText = if (isSeparator) "Enlever la barre de mesure" else "Ajouter une barre de mesure"
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                            tooltip = { SeparatorTooltip(tooltipText) },
                            state = rememberTooltipState()
                        ) {
                            SeparatorToggleButton(
                                isSeparator, originalNotes, originalLyricsByStz, globalIndex, onSave, notes,
                                initialSep, templateFragmentState, markerState
                            )
                        }
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The template fragment is shown read-only (isEditable and canAdd are both
                    // false), and the white border and tertiary colour set it apart from the voice
                    // fields.
                    MyTextEditField(
                        value = templateFragmentState.value,
                        fontSize = 14.sp,
                        textColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 1f),
                        padding = 8.dp,
                        borderBrush = SolidColor(Color.White),
                        isEditable = false,
                        canAdd = false,
                        onValueChange = { updateTemplateFragment(templateFragmentState, it) }
                    )
                }
                // Marker tools are offered only when a real fragment is present; a blank fragment
                // or the "-" placeholder shows neither the remove button nor the add/end-hairpin
                // button.
                if (!templateFragmentState.value.isNullOrBlank() && templateFragmentState.value != "-") {
                    val hasMarker = markerState.value.isNotEmpty()
                    // Collecting the flow as state makes this row recompose whenever the
                    // pending-hairpin status in the shared model changes.
                    val hairPinState = sharedScreenModel.isPendingHairPinOnEdit.collectAsState()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The remove button is offered only when a marker is already set, and it
                        // receives the hairpin state so its helper can take a pending hairpin into
                        // account.
                        if (hasMarker) {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = { PlainTooltip { Text("Supprimer le marqueur") } },
                                state = rememberTooltipState()
                            ) {
                                MarkerRemoveButton(
                                    originalNotes, originalLyricsByStz, globalIndex, hairPinState, sharedScreenModel,
                                    onSave, notes, initialSep, templateFragmentState, newSepState
                                )
                            }
                        }
                        // The end button replaces the add button only when a hairpin is pending
                        // and started at an earlier grid index; pending at gridIndex 3 shows it at
                        // globalIndex 5, but not at 3 itself.
                        if (hairPinState.value.isPending && hairPinState.value.gridIndex < globalIndex) {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = { PlainTooltip { Text("Terminer le soufflet") } },
                                state = rememberTooltipState()
                            ) {
                                HairPinEndButton(globalIndex, onSave, markerState)
                            }
                        } else {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = { PlainTooltip { Text("Ajouter un marqueur") } },
                                state = rememberTooltipState()
                            ) {
                                // The add button gets the position state and popup flag so the
                                // marker popup can be placed at the button's location and opened
                                // by the caller.
                                MarkerAddButton(markerButtonPosState, showMarkerPopupState)
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Validation messages of the voices whose note is not empty
            val activeMessages = (0..3).mapNotNull { voice ->
                val currentNote = notes[voice] ?: ""
                // Each voice is checked against the current template fragment, so changing the
                // fragment can turn an earlier valid note into an error.
                val validation = validateMusicalInput(currentNote, templateFragmentState.value)
                // A voice counts only if both its note and its message are non-empty, so empty
                // voices never produce a banner even when validation reports a message.
                if (validation.message.isNotEmpty() && currentNote.isNotEmpty()) validation else null
            }
            if (activeMessages.isNotEmpty()) {
                // Only the first qualifying voice is shown: with voice 0 empty, voice 1 invalid
                // and voice 2 valid with a message, the banner shows voice 1's message.
                val firstValidation = activeMessages.first()
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (firstValidation.isValid) {
                        // A valid result with a message gets the primary colour, and an invalid
                        // one gets the opaque tertiary colour used for errors.
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 1f)
                    },
                    shadowElevation = 2.dp
                ) {
                    ValidationMessage(firstValidation)
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                (0..3).forEach { voice ->
                    val currentNote = notes[voice] ?: ""
                    // Validation is repeated per voice here to drive each field's error outline,
                    // separately from the banner above.
                    val validation = validateMusicalInput(currentNote, templateFragmentState.value)
                    // The anchor text is shown without its "#" characters, so an anchor made only
                    // of "#" becomes empty and shows no info icon.
                    val voiceAnchor = anchorsByVoice[voice]?.replace("#", "")
                    val hasAnchor = !voiceAnchor.isNullOrBlank()
                    // A voice shows as selected only while the solfa keyboard is visible, so
                    // hiding the keyboard clears the highlight even if the index stays set.
                    val isSelected = selectedVoiceIndexState.value == voice && keyboardState.isVisible
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // Off Android the note is typed directly and limited by isEditable/canAdd,
                        // while on Android the solfa field is used and edits come through the
                        // solfa keyboard.
                        if (!isAndroid) {
                            MyTextEditField(
                                value = currentNote,
                                fontSize = 14.sp,
                                textColor = Color.White,
                                padding = 8.dp,
                                borderBrush = SolidColor(Color.White),
                                isEditable = isEditable,
                                canAdd = canAdd,
                                isError = !validation.isValid,
                                onFocusChanged = {},
                                onValueChange = { onVoiceNoteChanged(notes, voice, it) }
                            )
                            if (hasAnchor) {
                                Spacer(modifier = Modifier.width(2.dp))
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                    tooltip = { AnchorTooltip(voiceAnchor) },
                                    state = rememberTooltipState()
                                ) {
                                    Icon(Icons.Default.Info, contentDescription = null)
                                }
                            }
                        } else {
                            SolfaTextEditField(
                                value = currentNote,
                                fontSize = 14.sp,
                                textColor = if (isSelected) MaterialTheme.colorScheme.tertiary else Color.White,
                                padding = 8.dp,
                                borderBrush = SolidColor(Color.White),
                                isError = !validation.isValid,
                                isAndroid = isAndroid,
                                onFocusChanged = {},
                                onValueChange = { onSolfaVoiceNoteChanged(notes, voice, it) }
                            )
                        }
                        // Drawn after the field inside the same Box, this layer sits on top and is
                        // sized to the field, so taps on it reach selectVoice.
                        if (isAndroid) {
                            // Transparent layer that opens the solfa keyboard for this voice
                            Box(
                                modifier = Modifier.matchParentSize().clickable {
                                    // selectVoice receives the whole editing context, including
                                    // lyrics, originals, separator and marker state and onDismiss,
                                    // so switching voices can work with the full pending edit.
                                    selectVoice(
                                        voice, isAndroid, keyboardController, notes, keyboardState,
                                        selectedVoiceIndexState, editState, editedLyricsMap, currentStanza,
                                        lyricsLines, originalNotes, originalLyricsByStz, globalIndex, initialSep,
                                        onSave, templateFragmentState, markerState, newSepState, onDismiss
                                    )
                                }
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Lyric rows are built only off Android; on Android this screen has no lyric editing.
            if (!isAndroid) {
                lyricsLines.forEachIndexed { index, line ->
                    val displayedLine = line
                    LaunchedEffect(displayedLine) {
                        if (displayedLine != line && index in lyricsLines.indices) {
                            lyricsLines[index] = displayedLine
                        }
                    }
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.fillMaxWidth(0.8f)) {
                            // Each line is validated against the current template fragment, and
                            // the result drives both the tooltip content and the field's state.
                            val isLyricsValid = validateLyricsInput(line, templateFragmentState.value)
                            // A non-persistent tooltip state is remembered per row position,
                            // because the rows are not keyed by line.
                            val lyricsTooltipState = rememberTooltipState(isPersistent = false)
                            Row {
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                    tooltip = { LyricsTooltip(isLyricsValid, templateFragmentState) },
                                    state = lyricsTooltipState
                                ) {
                                    // The field gets the list, its own index and the edited-lyrics
                                    // map so edits can be written back to the right line.
                                    LyricsLineField(
                                        displayedLine, isEditable, canAdd, isLyricsValid, lyricsLines, index,
                                        editState, templateFragmentState, editedLyricsMap
                                    )
                                }
                            }
                        }
                        // Line add/remove buttons are shown only when editing or adding is
                        // allowed.
                        if (isEditable || canAdd) {
                            // The first line adds a new line, the others remove themselves
                            IconButton(onClick = {
                                if (index >= 0) {
                                    // Because row 0 only adds lines, the first line can never be
                                    // removed from here; new lines start as "_".
                                    if (index == 0) {
                                        lyricsLines.add("_")
                                    } else {
                                        // Removing a line shifts every later line down one index,
                                        // so on the next composition remembered per-position state
                                        // stays with the position rather than the line.
                                        lyricsLines.removeAt(index)
                                    }
                                }
                            }) {
                                LyricsLineActionIcon(index)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        // Close and save exist only off Android, and the close button calls onDismiss directly
        // without saving.
        if (!isAndroid) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(20.dp)) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
                // Save is offered only when editing or adding is allowed, and saveChanges receives
                // every pending piece (notes, lyrics, separator, marker, template) together with
                // the originals and onSave.
                if (isEditable || canAdd) {
                    IconButton(
                        onClick = {
                            saveChanges(
                                editState, editedLyricsMap, currentStanza, lyricsLines, notes, originalNotes,
                                originalLyricsByStz, globalIndex, initialSep, onSave, templateFragmentState,
                                markerState, newSepState
                            )
                        },
                        modifier = Modifier.size(22.dp)
                    ) {
                        Icon(Icons.Default.Check, contentDescription = null)
                    }
                }
            }
        }
    }
}
