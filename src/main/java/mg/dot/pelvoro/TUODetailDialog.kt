/*
 * Shows an editing popup for one time unit of a four-voice solfa score (its notes per voice, its
 * lyrics per stanza, a rhythmic template, a marker and a bar separator) and hands each change back
 * through onSave as a new TUOEditState. TUODetailDialog copies the edit state into snapshot maps
 * and states keyed on globalIndex. It recomputes the template from the notes whenever they change
 * and passes all of it to TUODetailDialogContent, which draws the fields and buttons. On desktop
 * the fields take the system keyboard and a save button commits them; on Android they are
 * read-only and a tap attaches the shared solfa keyboard, whose callbacks edit the notes and save.
 * The remaining functions normalise typed notes, syllabify lyrics and fit them to the template,
 * validate both, and merge the four voices into one template.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.KeyboardDoubleArrowLeft
import androidx.compose.material.icons.filled.KeyboardDoubleArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import mg.dot.pelvoro.solfa.MarkerPopup
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.ui.LocalSolfaKeyboardState
import mg.dot.pelvoro.ui.SolfaKeyboardState
import unnamed.SharedScreenModel

/**
 * Entry composable. All local copies below are snapshot states, so edits recompose the content
 * without touching editState. Each save builds a fresh TUOEditState from these copies and hands it
 * to onSave; the caller decides what to keep and what to pass back.
 */
@Composable
fun TUODetailDialog(
        editState: TUOEditState,
        tuo: TimeUnitObject,
        currentStanza: Int,
        menuPosition: IntOffset,
        globalIndex: Int,
        isEditable: Boolean,
        canAdd: Boolean,
        sharedScreenModel: SharedScreenModel,
        anchorsByVoice: Map<Int, String>,
        onIndexChanged: (Int) -> Unit,
        onDismiss: () -> Unit,
        onSave: (TUOEditState) -> Unit
) {
    // Only used on Android, where attaching the solfa keyboard hides the system keyboard through
    // this controller.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Working copy of the notes, one entry per voice 0 to 3. Every text field and keyboard
    // callback writes here, and every save snapshots it with toMap(). Because it is keyed on
    // globalIndex, navigating to another unit discards unsaved note edits and reloads from
    // editState.
    val notes = remember(globalIndex) { editState.notesByVoice.toList().toMutableStateMap() }
    // Kept unchanged during editing and passed back as originalNotes, so the caller can tell what
    // the user altered.
    val originalNotes = remember(globalIndex) { editState.originalNotes.toList().toMutableStateMap() }
    // Seeded from originalLyricsByStanza and passed back as originalLyricsByStanza on save.
    val originalLyricsByStz = remember(globalIndex) { editState.originalLyricsByStanza.toList().toMutableStateMap() }
    // Collects the lyric edits per stanza. applyLyricsEdit writes here, and saveDialogState and
    // the keyboard's onBuild merge it over editState.lyricsByStanza.
    val editedLyricsMap = remember(globalIndex) { editState.lyricsByStanza.toList().toMutableStateMap() }

    // Restarts at globalIndex whenever the caller passes a new index.
    val currentIndexState = remember(globalIndex) { mutableStateOf(globalIndex) }
    // Holds the current stanza's lyric, or "_" as a placeholder when that lyric is empty and
    // adding is allowed.
    val lyricsLines = remember(globalIndex) {
        mutableStateListOf<String>().apply {
            val existing = editState.lyricsByStanza[currentStanza] ?: ""
            if(existing.isEmpty() && canAdd)add("_")
            else add(existing)
        }
    }

    // Decides the whole editing mode. On Android the note fields are read-only and the solfa
    // keyboard is used; elsewhere the fields take typed text and lyric rows and save buttons are
    // shown.
    val isAndroid = remember { getPlatform().name.startsWith("Android") }

    // Read from editState on every composition, not remembered, and passed as originalSep with
    // every save next to the edited separator.
    val initialSep = editState.originalSep
    // Like the maps above, these states are keyed on globalIndex, so moving to another time unit
    // reloads them from editState.
    val templateFragmentState = remember(globalIndex) { mutableStateOf(editState.templateFragment) }
    val markerState = remember(globalIndex) { mutableStateOf(editState.marker) }
    val newSepState = remember(globalIndex) { mutableStateOf(initialSep) }

    // Filled by markerButton's onGloballyPositioned; stays null until that button has been laid
    // out at least once.
    val markerButtonPosState = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val showMarkerPopupState = remember { mutableStateOf(false) }

    // Not keyed on globalIndex, so the selected voice survives moving to another time unit.
    val selectedVoiceIndex = remember { mutableStateOf(0) }

    // The keyboard state is the one provided above the drawer, the one the on-screen keyboard reads.
    val keyboardState = LocalSolfaKeyboardState.current
    // The keyboard may open only while this dialog is shown; it is hidden when the dialog goes.
    DisposableEffect(Unit) {
        // Both values are set once at first composition, because the effect is keyed on Unit. A
        // later change of menuPosition is not pushed to the keyboard state.
        keyboardState.isDialogActive = true
        keyboardState.dialogPosition = menuPosition
        KeyboardStateDisposer(keyboardState)
    }

    // Keyed on a fresh toMap() snapshot, so any change to any voice relaunches it.
    // getGlobalTemplate reads only notesByVoice, so the other fields of tempState do not affect
    // the result.
    LaunchedEffect(notes.toMap()) {
        val tempState = TUOEditState(
            tuoIndex = editState.tuoIndex,
            notesByVoice = notes.toMap(),
            originalNotes = editState.originalNotes,
            lyricsByStanza = editState.lyricsByStanza,
            originalLyricsByStanza = editState.originalLyricsByStanza,
            templateFragment = templateFragmentState.value,
            marker = editState.marker
        )
        val computedGlobal = getGlobalTemplate(tempState)
        // Writes only on a real change, so an unchanged template causes no extra state write or
        // recomposition.
        if (computedGlobal != templateFragmentState.value) {
            templateFragmentState.value = computedGlobal
        }
    }

    // Relaunches when the selected voice changes or its note text changes. The keyboard's
    // displayed text then follows edits made from any source, shown in the same normalised form
    // the fields use.
    LaunchedEffect(
        selectedVoiceIndex.value,
        notes[selectedVoiceIndex.value]
    ) {
        if (keyboardState.isVisible) {
            val currentRawText = notes[selectedVoiceIndex.value] ?: ""
            keyboardState.currentText = transformMusicalInput(currentRawText)
        }
    }

    // Leaving editor mode in the shared model closes the dialog, whatever is being edited.
    val isEditMode = sharedScreenModel.modeEditor.collectAsState()

    LaunchedEffect(isEditMode.value) {
        if (!isEditMode.value) {
            onDismiss()
        }
    }

    // On Android the popup is not focusable, and while the solfa keyboard is visible a back press
    // or an outside tap does not dismiss it. On other platforms both dismiss it as usual.
    Popup(
        offset = menuPosition,
        onDismissRequest = {
            if (!isAndroid || !keyboardState.isVisible) {
                onDismiss()
            }
        },
        properties = PopupProperties(
            focusable = !isAndroid,
            dismissOnBackPress = !isAndroid || !keyboardState.isVisible,
            dismissOnClickOutside = !isAndroid || !keyboardState.isVisible
        )
    ) {
        // Capped at 360 by 400 dp. The IME and navigation-bar paddings keep the content above the
        // system keyboard and the navigation bar.
        Surface(
            modifier = Modifier.widthIn(max = 360.dp)
                .heightIn(max = 400.dp)
                .imePadding()
                .navigationBarsPadding(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.75f)
        ) {

            // Every working state is passed down as a state object rather than a value, so buttons
            // deep in the content read current values when clicked.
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

    // The marker popup sits outside the main Popup, so it is anchored at menuPosition plus the
    // marker button's position inside the dialog. It shows only while showMarkerPopupState is true.
    if (showMarkerPopupState.value) {
        // Falls back to the popup's own offset when the marker button has not been positioned yet.
        val buttonPos = markerButtonPosState.value?.positionInRoot() ?: Offset.Zero
        MarkerPopup(
            menuPosition = menuPosition + IntOffset(buttonPos.x.toInt(), buttonPos.y.toInt()),
            onDismiss = { showMarkerPopupState.value = false },
            onMarkerSelected = { newMarker ->
                showMarkerPopupState.value = false
                val currentMarker = markerState.value.trim().replace("\\s+".toRegex(), " ")
                val regexModula = Regex("D(ô|o)?\\s*dia\\s*(C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B)", RegexOption.IGNORE_CASE)

                // "Dô dia X" / "D dia X" is shortened to "c:X"
                val modShort = regexModula.replace(currentMarker) { "c:${it.groupValues[2]}" }
                val newModShort = regexModula.replace(newMarker) { "c:${it.groupValues[2]}" }

                val modulaToAdd = newModShort.trim() + " "

                val markerToSave: String = if (TimeUnitObject._hasMarker) {
                    // trim() on both parts keeps exactly one space between the old marker and the
                    // new one.
                    modShort.trim() + " " + newModShort.trim() + " "
                } else {
                    modulaToAdd
                };onSave(
                    TUOEditState(
                        tuoIndex = globalIndex,
                        notesByVoice = notes.toMap(),
                        originalNotes = originalNotes.toMap(),
                        lyricsByStanza = mutableMapOf(),
                        originalLyricsByStanza = originalLyricsByStz.toMutableMap(),
                        templateFragment = templateFragmentState.value,
                        marker = markerToSave,
                        originalSep = initialSep,
                        sep = newSepState.value
                    )
                )
            }
        )
    }

}
/**
 * Expands one lyric repetition match into that many underscores; group 1 must be a decimal
 * integer, for example "3" gives "___".
 */
private fun unpackLyricsRepeat(matchResult: MatchResult): CharSequence {
    return "_".repeat(matchResult.destructured.match.groupValues[1].toInt())
}
/**
 * Returns the next comment from the original text, in order; the processed text must hold no more
 * comment matches than the original, or next() throws.
 */
private fun unpackLyricsNextComment(commentsIterator: Iterator<MatchResult>, matchResult: MatchResult) = commentsIterator.next().value
/**
 * Same ordered comment restore as unpackLyricsNextComment, for smartYLyrics.
 */
private fun smartYLyricsNextComment(commentsIterator: Iterator<MatchResult>, matchResult: MatchResult)= commentsIterator.next().value

/**
 * Edits are applied only when the field is editable or addable; otherwise the new value is dropped
 * and the field keeps its old text.
 */
private fun handleMyTextEditFieldChange(isEditable: Boolean, isAddable: Boolean, funTransform: ((String) -> String?)?, onValueChng: (String) -> Unit,
                                        textFieldValueState: MutableState<TextFieldValue>, newValue: TextFieldValue) {
    if (isEditable || isAddable) {
        val transformed = funTransform?.invoke(newValue.text) ?: newValue.text
        // The selection is kept unless the transform changed the length and the old start lies
        // beyond the new text, in which case the caret goes to the end. For example, "d;" becomes
        // "d• ," (4 characters), and a caret at 2 is kept.
        val newSel =
                if (transformed.length != newValue.text.length) {
                    if (newValue.selection.start <= transformed.length) newValue.selection else TextRange(transformed.length)
                } else newValue.selection
        textFieldValueState.value = TextFieldValue(transformed, newSel)
        onValueChng(transformed)
    }
}

/**
 * Same selection rule as handleMyTextEditFieldChange, but with no editable check, so every change
 * is applied and reported.
 */
private fun handleSolfaTextEditFieldChange(funTransform: ((String) -> String?)?, onValueChng: (String) -> Unit,
            textFieldValueState: MutableState<TextFieldValue>, newValue: TextFieldValue) {
            println("ça change $newValue => ${textFieldValueState.value.text}")
            val transformed = funTransform?.invoke(newValue.text) ?: newValue.text
            val newSel = if (transformed.length != newValue.text.length)
                if (newValue.selection.start <= transformed.length) newValue.selection else TextRange(transformed.length)
            else newValue.selection
            textFieldValueState.value = TextFieldValue(transformed, newSel)
            println("et ça trnasforme en = $transformed")
            onValueChng(transformed)
          }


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
    onSave: (TUOEditState) -> Unit,
    notes: SnapshotStateMap<Int, String>,
    templateFragmentState: MutableState<String>,
    markerState: MutableState<String>,
    sharedScreenModel: SharedScreenModel,
    newSepState: MutableState<String>,
    initialSep: String,
    markerButtonPosState: MutableState<LayoutCoordinates?>,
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
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp).fillMaxWidth()) {
        // Header row. At index 0 it holds the silent-duration stepper; above 0 it holds the
        // previous button and the unit number. The next button is always shown.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the first time unit has a silent duration to step.
            if (currentIndexState.value == 0) {
                // The order of this list defines the stepping: each button moves one entry and is
                // disabled at its end. A value not in the list gives index -1, which disables
                // decrease and lets increase jump to the first entry.
                val silentDurationOrder = listOf("0", "4", "8", "A", "C", "E", "G", "K", "O", "S", "W")
                Row(
                    modifier = Modifier.width(125.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Saves immediately with the new duration; there is no separate confirm step
                    // for this value.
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
            // The previous button is shown only above 0, so goToPreviousIndex never leaves the
            // local index negative.
            if (currentIndexState.value > 0) {
                IconButton(
                    onClick = { goToPreviousIndex(onIndexChanged, currentIndexState) },
                    modifier = Modifier.size(32.dp)
                ) {
                    backIcon()
                }
                Text(
                    "N°${currentIndexState.value}",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // No upper bound is checked here; the caller receives the incremented index and
            // decides what it means.
            IconButton(
                onClick = { goToNextIndex(onIndexChanged, currentIndexState) },
                modifier = Modifier.size(32.dp)
            ) {
                forwardIcon()
            }
        }
        Spacer(modifier = Modifier.height(2.dp))
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The separator toggle is hidden on the first unit and when the template is
                // exactly "-".
                if (globalIndex != 0 && templateFragmentState.value != "-") {
                    Column(modifier = Modifier.width(20.dp)) {
                        // When the current separator is "/", the button saves an empty separator;
                        // otherwise it saves "/". The tooltip text follows the same choice.
                        val isSeparator = newSepState.value == "/"
                        val tooltipText = if (isSeparator) "Enlever la barre de mesure" else "Ajouter une barre de mesure"
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                            tooltip = { TooltipContent(tooltipText) },
                            state = rememberTooltipState()
                        ) {
                            TUOSaveButton(
                                isSeparator, originalNotes, originalLyricsByStz, globalIndex, onSave, notes,
                                initialSep, templateFragmentState, markerState
                            )
                        }
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    // Read-only display of the template that the LaunchedEffect derives from the
                    // notes; neither editable nor addable.
                    MyTextEditField(
                        value = templateFragmentState.value,
                        customFontSize = 14.sp,
                        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 1f),
                        customPadding = 8.dp,
                        customBrush = SolidColor(Color.White),
                        isEditable = false,
                        isAddable = false,
                        onValueChng = { templateFragmentState.value = it }
                    )
                }
                // Marker tools need a real template: they are hidden when it is blank or just "-".
                if (!templateFragmentState.value.isNullOrBlank() && templateFragmentState.value != "-") {
                    val hasMarker = markerState.value.isNotEmpty()
                    // Pending hairpin state from the shared model, holding the pending flag and
                    // the grid index where it started.
                    val hairPinState = sharedScreenModel.isPendingHairPinOnEdit.collectAsState()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With a marker present, the draw button saves "_" as the marker and may
                        // end a pending hairpin started on this unit.
                        if (hasMarker) {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = removeMarkerTooltip,
                                state = rememberTooltipState()
                            ) {
                                TUOHairPinSaveButton(
                                    originalNotes, originalLyricsByStz, globalIndex, hairPinState, sharedScreenModel,
                                    onSave, notes, initialSep, templateFragmentState, newSepState
                                )
                            }
                        }
                        // While a hairpin started on an earlier unit is pending, the marker picker
                        // is replaced by a button that saves "=" as the marker.
                        if (hairPinState.value.isPending && hairPinState.value.gridIndex < globalIndex) {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = completeMarkerTooltip,
                                state = rememberTooltipState()
                            ) {
                                TUOClearMarkerButton(globalIndex, onSave, markerState)
                            }
                        } else {
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = addMarkerTooltip,
                                state = rememberTooltipState()
                            ) {
                                markerButton(markerButtonPosState, showMarkerPopupState)
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Validation messages of the voices whose note is not empty
            val activeMessages = (0..3).mapNotNull { voice ->
                val currentNote = notes[voice] ?: ""
                val validation = validateMusicalInput(currentNote, templateFragmentState.value)
                if (validation.message.isNotEmpty() && currentNote.isNotEmpty()) validation else null
            }
            if (activeMessages.isNotEmpty()) {
                // Only the first voice's message is shown. Previews are valid and use the primary
                // colour; errors use the tertiary colour.
                val firstValidation = activeMessages.first()
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = if (firstValidation.isValid) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 1f)
                    },
                    shadowElevation = 2.dp
                ) {
                    validationMessage(firstValidation)
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                (0..3).forEach { voice ->
                    val currentNote = notes[voice] ?: ""
                    val validation = validateMusicalInput(currentNote, templateFragmentState.value)
                    // '#' is removed before the anchor is checked and shown; an anchor that is
                    // blank after that gets no tooltip.
                    val voiceAnchor = anchorsByVoice[voice]?.replace("#", "")
                    val hasAnchor = !voiceAnchor.isNullOrBlank()
                    // Highlighted only while the solfa keyboard is open on this voice.
                    val isSelected = selectedVoiceIndexState.value == voice && keyboardState.isVisible
                    Box(modifier = Modifier.fillMaxWidth()) {
                        if (!isAndroid) {
                            // Desktop field: typed text is normalised by transformMusicalInput
                            // before it reaches notes.
                            MyTextEditField(
                                value = currentNote,
                                customFontSize = 14.sp,
                                color = Color.White,
                                customPadding = 8.dp,
                                customBrush = SolidColor(Color.White),
                                isEditable = isEditable,
                                isAddable = canAdd,
                                isWarn = !validation.isValid,
                                funTransform = ::transformMusicalInput,
                                onValueChng = { setNoteValue(notes, voice, it) }
                            )
                            if (hasAnchor) {
                                Spacer(modifier = Modifier.width(2.dp))
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                    tooltip = { voiceAnchorTooltip(voiceAnchor, this) },
                                    state = rememberTooltipState()
                                ) {
                                    anchorSurface()
                                }
                            }
                        } else {
                            // Android field: read-only, so its text changes only when notes change
                            // from the solfa keyboard callbacks.
                            SolfaTextEditField(
                                value = currentNote,
                                customFontSize = 14.sp,
                                color = if (isSelected) MaterialTheme.colorScheme.tertiary else Color.White,
                                customPadding = 8.dp,
                                customBrush = SolidColor(Color.White),
                                isWarn = !validation.isValid,
                                readOnly = isAndroid,
                                funTransform = ::transformMusicalInput,
                                onValueChng = { setNoteFromAnchor(notes, voice, it) }
                            )
                        }
                        // Covers the whole field so that a tap attaches the solfa keyboard to this
                        // voice instead of focusing the read-only text.
                        if (isAndroid) {
                            // Transparent layer that opens the solfa keyboard for this voice
                            Box(
                                modifier = Modifier.matchParentSize().clickable {
                                    attachKeyboardForVoice(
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
            if (!isAndroid) {
                // Lyric rows exist only off Android. Row 0 is the current stanza, and each further
                // row is written to the stanza after it.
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
                            // Recomputed each composition; a mismatch in syllable count marks the
                            // row and enables its format tooltip.
                            val isLyricsValid = validateLyricsInput(line, templateFragmentState.value)
                            val lyricsTooltipState = rememberTooltipState(isPersistent = false)
                            Row {
                                TooltipBox(
                                    positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                    tooltip = { tooltipContent(isLyricsValid, templateFragmentState.value) },
                                    state = lyricsTooltipState
                                ) {
                                    lyricsLineField(
                                        displayedLine, isEditable, canAdd, isLyricsValid, lyricsLines, index,
                                        templateFragmentState.value, editedLyricsMap, currentStanza
                                    )
                                }
                            }
                        }
                        if (isEditable || canAdd) {
                            // The first line adds a new line, the others remove themselves
                            IconButton(onClick = {
                                if (index >= 0) {
                                    if (index == 0) {
                                        lyricsLines.add("_")
                                    } else {
                                        lyricsLines.removeAt(index)
                                    }
                                }
                            }) {
                                lineToggleIcon(index)
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
        // The cancel and save buttons exist only off Android. On Android the keyboard's build
        // action saves and its close action dismisses.
        if (!isAndroid) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(20.dp)) {
                    cancelEditIcon()
                }
                if (isEditable || canAdd) {
                    // Notes the banner marks as wrong are refused: save stays off until they fit.
                    val notesValid = (0..3).all { voice ->
                        notes[voice].isNullOrEmpty() || validateMusicalInput(notes[voice]!!, templateFragmentState.value).isValid
                    }
                    IconButton(
                        enabled = notesValid,
                        onClick = {
                            saveDialogState(
                                editState, editedLyricsMap, currentStanza, lyricsLines, notes, originalNotes,
                                originalLyricsByStz, globalIndex, initialSep, onSave, templateFragmentState.value,
                                markerState.value, newSepState.value
                            )
                        },
                        modifier = Modifier.size(22.dp)
                    ) {
                        saveEditIcon()
                    }
                }
            }
        }
    }
}

/**
 * Icon button that opens the marker popup and records its own coordinates so the popup can be
 * placed next to it.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun markerButton(
    markerButtonPos: MutableState<LayoutCoordinates?>,
    showMarkerPopup: MutableState<Boolean>
) {
    val modifier = Modifier.size(22.dp)
    // Both callbacks are remembered once so they stay stable across recompositions.
    val onPositioned = remember { { coords: LayoutCoordinates -> markerButtonPos.value = coords } }
    val markerModifier = modifier.onGloballyPositioned(onPositioned)
    val onClick = remember { { showMarkerPopup.value = true } }
    IconButton(
        onClick,
        markerModifier
    ) {
        editIcon()
    }
}

/**
 * One line of validation text: white on the primary background for previews, black on the tertiary
 * background for errors.
 */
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

/**
 * Writes a voice's note; the template effect and the keyboard sync effect react to this map
 * change.
 */
private fun setNoteValue(notes: SnapshotStateMap<Int, String>, voice: Int, newValue: String) {
    notes[voice] = newValue
}

/**
 * Shows the voice's anchor in normalised solfa form after a fixed label.
 */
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
    tooltipBox.PlainTooltip(
        contentColor = Color.White,
        containerColor = Color.DarkGray
    ) {
        voiceAnchorText(voiceAnchor)
    }
}

/**
 * Same write as setNoteValue, used by the Android field.
 */
private fun setNoteFromAnchor(notes: SnapshotStateMap<Int, String>, voice: Int, newValue: String) {
    notes[voice] = newValue
}

/**
 * Reorders its arguments and forwards to attachKeyboardToVoice, putting the voice last.
 */
private fun attachKeyboardForVoice(
    voice: Int,
    isAndroid: Boolean,
    keyboardController: SoftwareKeyboardController?,
    notes: SnapshotStateMap<Int, String>,
    keyboardState: SolfaKeyboardState,
    selectedVoiceIndex: MutableState<Int>,
    editState: TUOEditState,
    editedLyricsMap: SnapshotStateMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
    newSep: MutableState<String>,
    onDismiss: () -> Unit
) {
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

/**
 * Marks the voice as selected on every platform, but opens the solfa keyboard only on Android. It
 * registers callbacks that edit notes[voiceIndex] and mirror the result into the keyboard's text.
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
    selectedVoiceIndexDelegate.value = voiceIndex

    if (isAndroid) {
        // The system keyboard is hidden first, so it does not cover or compete with the solfa
        // keyboard.
        keyboardController?.hide()

        val rawInitialText = notes[voiceIndex] ?: ""
        val formattedInitialText = transformMusicalInput(rawInitialText)

        keyboardState.currentText = formattedInitialText

        keyboardState.show(
            initialVoice = voiceIndex,
            initialValue = formattedInitialText,

            onNote = { noteToAdd ->
                val currentText = notes[voiceIndex] ?: ""
                val newText = currentText + noteToAdd
                notes[voiceIndex] = transformMusicalInput(newText)
                keyboardState.currentText = transformMusicalInput(newText)
            },
            onDelete = {
                val currentText = notes[voiceIndex] ?: ""
                if (currentText.isNotEmpty()) {
                    // Retirer d'abord les marques d'octave finales, sinon le dernier caractère
                    val octaveMarkRegex = Regex("['`,\u2081\u2082\u2083\u2084\u2085\u00b9\u00b2\u00b3\u2074\u2075]+$")

                    // A trailing run of octave marks is removed at once, so "r₂" becomes "r" and
                    // "d²" becomes "d". Otherwise the last character is dropped.
                    val newText = if (octaveMarkRegex.containsMatchIn(currentText)) {
                        currentText.replace(octaveMarkRegex, "")
                    } else {
                        currentText.dropLast(1)
                    }

                    notes[voiceIndex] = transformMusicalInput(newText)
                    keyboardState.currentText = transformMusicalInput(newText)
                }
            },
            onSymbol = { symbol ->

                val currentText = notes[voiceIndex] ?: ""

                // Appliquer transformation AVANT de sauvegarder
                val newText = currentText + symbol
                notes[voiceIndex] = transformMusicalInput(newText)
                keyboardState.currentText = transformMusicalInput(newText)
            },
            onBuild = {
                // Préserver TOUTES les strophes existantes (originales + modifiées)
                val finalLyricsMap = editState.lyricsByStanza.toMutableMap()
                finalLyricsMap.putAll(editedLyricsMap) // Ajoute les modifications de la strophe courante

                // Si la strophe courante n'existe pas, l'ajouter
                if (!finalLyricsMap.containsKey(currentStanza)) {
                    // Used only when neither the existing lyrics nor the edits have the current
                    // stanza.
                    finalLyricsMap[currentStanza] = lyricsLines.getOrNull(0)?.trim() ?: ""
                }

                val updatedNotes = notes.toMap()
                val updatedOriginal = originalNotes.toMap()
                val updatedLyricsByStz = originalLyricsByStz.toMutableMap()

                val templateForSave = templateFragmentDelegate.value
                val markerForSave = if (markerDelegate.value.isEmpty()) "_" else markerDelegate.value
                val separatorForSave = newSepDelegate.value

                val stateToSave = TUOEditState(
                    tuoIndex = globalIndex,
                    notesByVoice = updatedNotes,
                    originalNotes = updatedOriginal,
                    lyricsByStanza = finalLyricsMap, // Toutes les strophes (anciennes + modifiée)
                    originalLyricsByStanza = updatedLyricsByStz,
                    templateFragment = templateForSave,
                    marker = markerForSave,
                    originalSep = initialSep,
                    sep = separatorForSave
                )
                onSave(stateToSave)
            },
            onClose = {
                onDismiss()
            },
            onTab = {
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
 * Returns the current value of the edit-mode state.
 */
private fun readIsEditMode(isEditMode: State<Boolean>): Boolean {
    return isEditMode.value
}

/**
 * Steps one entry left and clamps at the first entry. For example, "8" at index 2 becomes "4", and
 * "0" stays "0". It then saves at once.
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
    // An index of -1 (value not in the list) also maps to the first entry.
    val newDuration = silentDurationOrder.indexOf(editState.silentDuration).let { if (it > 0) it - 1 else 0 }.let { silentDurationOrder[it] }

    val updatedNotes = notes.toMap()
    val updatedOriginal = originalNotes.toMap()
    val updatedLyricsByStz = originalLyricsByStz.toMutableMap()

    val finalLyricsMap = mutableMapOf<Int, String>()
    // All lyric rows are joined with spaces into the current stanza only; the other stanzas are
    // absent from this map.
    finalLyricsMap[currentStanza] = lyricsLines.joinToString(" ")

    val templateForSave = templateFragmentDelegate.value
    val markerForSave = if (markerDelegate.value.isEmpty()) "_" else markerDelegate.value

    // No separator fields are passed here, so TUOEditState's defaults apply to them.
    val stateToSave = TUOEditState(
        tuoIndex = globalIndex,
        notesByVoice = updatedNotes,
        originalNotes = updatedOriginal,
        lyricsByStanza = finalLyricsMap,
        originalLyricsByStanza = updatedLyricsByStz,
        templateFragment = templateForSave,
        marker = markerForSave,
        silentDuration = newDuration
    )
    onSave(stateToSave)
}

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
 * Steps one entry right and saves at once. For example, "S" at index 9 becomes "W", and "W" stays
 * "W".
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
    // The index stays unchanged at the last entry. If silentDuration is not in the list,
    // currentIndex is -1 and the first entry is taken.
    val newIndex = if (currentIndex < silentDurationOrder.lastIndex) {
        currentIndex + 1
    } else {
        currentIndex
    }
    val newDuration = silentDurationOrder[newIndex]

    val updatedNotes = notes.toMap()
    val updatedOriginal = originalNotes.toMap()
    val updatedLyricsByStz = originalLyricsByStz.toMutableMap()

    val finalLyricsMap = mutableMapOf<Int, String>()
    // As in decreaseSilentDuration, the rows are joined into the current stanza only.
    finalLyricsMap[currentStanza] = lyricsLines.joinToString(" ")

    val templateForSave = templateFragmentDelegate.value
    val markerForSave = if (markerDelegate.value.isEmpty()) "_" else markerDelegate.value

    val stateToSave = TUOEditState(
        tuoIndex = globalIndex,
        notesByVoice = updatedNotes,
        originalNotes = updatedOriginal,
        lyricsByStanza = finalLyricsMap,
        originalLyricsByStanza = updatedLyricsByStz,
        templateFragment = templateForSave,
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
    Icon(
        Icons.Default.KeyboardDoubleArrowRight,
        "Augmenter z time",
        tint = if ((silentDurationOrder.indexOf(editState.silentDuration) < silentDurationOrder.lastIndex)) Color.LightGray else Color.DarkGray
    )
}

/**
 * The local index changes first, so the header shows the new number at once, then the caller is
 * told.
 */
private fun goToPreviousIndex(
    onIndexChanged: (Int) -> Unit,
    currentIndexDelegate: MutableState<Int> // MutableState<Int>
) {
    currentIndexDelegate.value = currentIndexDelegate.value - 1
    onIndexChanged(currentIndexDelegate.value)
}

private fun goToNextIndex(
    onIndexChanged: (Int) -> Unit,
    currentIndexDelegate: MutableState<Int> // MutableState<Int>
) {
    currentIndexDelegate.value = currentIndexDelegate.value + 1
    onIndexChanged(currentIndexDelegate.value)
}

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

/**
 * Saves the unit with an empty separator and no lyrics. It is the "remove bar line" action.
 */
private fun editSaveBlank(
    notes: SnapshotStateMap<Int, String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
) {
    val editState = TUOEditState(
        tuoIndex = globalIndex,
        notesByVoice = notes.toMap(),
        originalNotes = originalNotes.toMap(),
        lyricsByStanza = mutableMapOf<Int, String>(),
        originalLyricsByStanza = originalLyricsByStz.toMutableMap(),
        templateFragment = templateFragment.value,
        // An empty marker is saved as "_"
        marker = marker.value.ifEmpty { "_" },
        originalSep = initialSep,
        sep = "",
    )
    onSave(editState)
}

/**
 * Same as editSaveBlank, but the separator is "/".
 */
private fun editSaveSlash(
    notes: SnapshotStateMap<Int, String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
) {
    val editState = TUOEditState(
        tuoIndex = globalIndex,
        notesByVoice = notes.toMap(),
        originalNotes = originalNotes.toMap(),
        lyricsByStanza = mutableMapOf<Int, String>(),
        originalLyricsByStanza = originalLyricsByStz.toMutableMap(),
        templateFragment = templateFragment.value,
        // An empty marker is saved as "_"
        marker = marker.value.ifEmpty { "_" },
        originalSep = initialSep,
        sep = "/",
    )
    onSave(editState)
}

/**
 * Shows one check button whose action depends on isSeparator: it clears the separator when it is
 * "/", and sets "/" otherwise.
 */
@Composable
private fun TUOSaveButton(
    isSeparator: Boolean,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    onSave: (TUOEditState) -> Unit,
    notes: SnapshotStateMap<Int, String>,
    initialSep: String,
    templateFragment: MutableState<String>,
    marker: MutableState<String>,
) {
    // The keys leave out notes, templateFragment and marker. These are state objects read when
    // clicked, so the saved values are still current.
    val onSaveBlank = remember(originalNotes, originalLyricsByStz, globalIndex, onSave) {
        { editSaveBlank(notes, originalNotes, originalLyricsByStz, globalIndex, initialSep, onSave, templateFragment, marker) }
    }
    val onSaveSlash = remember(originalNotes, originalLyricsByStz, globalIndex, onSave) {
        { editSaveSlash(notes, originalNotes, originalLyricsByStz, globalIndex, initialSep, onSave, templateFragment, marker) }
    }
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

/**
 * Saves the unit with marker "_" and keeps its notes, template and separator, with no lyrics.
 */
@Composable
private fun TUOHairPinSaveButton(
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: SnapshotStateMap<Int, String>,
    globalIndex: Int,
    hairPinState: State<SharedScreenModel.HairPinEditState>,
    sharedScreenModel: SharedScreenModel,
    onSave: (TUOEditState) -> Unit,
    notes: SnapshotStateMap<Int, String>,
    initialSep: String,
    templateFragment: MutableState<String>,
    newSep: MutableState<String>,
) {
    // The map snapshots are taken inside the click lambda, so they reflect the notes at click
    // time, not at remember time.
    val onClick = remember(originalNotes, originalLyricsByStz, globalIndex, hairPinState, sharedScreenModel, onSave) {
        {
            val notesMap = notes.toMap()
            val originalNotesMap = originalNotes.toMap()
            val originalLyricsMap = originalLyricsByStz.toMutableMap()
            val modifiedLyricsMap = mutableMapOf<Int, String>()
            val extraMap = templateFragment.value
            val separatorChar = newSep.value
            val marker = "_"
            val editState = TUOEditState(
                  tuoIndex = globalIndex,
                  notesByVoice = notesMap,
                  originalNotes = originalNotesMap,
                  lyricsByStanza = modifiedLyricsMap,
                  originalLyricsByStanza = originalLyricsMap,
                  templateFragment = extraMap,
                  marker = marker,
                  originalSep = initialSep,
                  sep = separatorChar,
            )
            // Ends the pending hairpin only if it started on this unit, and does so before saving.
            if (hairPinState.value.gridIndex == globalIndex) sharedScreenModel.setPendingHairPin(false)
            onSave(editState)
        }
    }
    IconButton(onClick, modifier = Modifier.size(22.dp)) {
        Icon(Icons.Filled.Draw, "Enregistrer", modifier = Modifier.size(16.dp))
    }
}

/**
 * Sets the local marker to "=" and saves a state holding only the index and that marker; all other
 * fields take TUOEditState's defaults.
 */
private fun clearMarkerEdit(globalIndex: Int, onSave: (TUOEditState) -> Unit, marker: MutableState<String>) {
    marker.value = "="
    onSave(TUOEditState(tuoIndex = globalIndex, marker = marker.value))
}

/**
 * Button shown while a hairpin from an earlier unit is pending.
 */
@Composable
private fun TUOClearMarkerButton(globalIndex: Int, onSave: (TUOEditState) -> Unit, marker: MutableState<String>) {
    val onClick = remember(globalIndex, onSave) {
        { clearMarkerEdit(globalIndex, onSave, marker) }
    }
    IconButton(onClick, modifier = Modifier.size(22.dp)) {
        Icon(Icons.Filled.DeleteOutline, "Vider le marqueur", modifier = Modifier.size(16.dp))
    }
}

/**
 * Records the node's position within its parent, truncated to whole pixels.
 */
private fun Modifier.recordMarkerButtonPos(markerButtonPos: MutableState<IntOffset>) = onGloballyPositioned {
    with(it.positionInParent()) { markerButtonPos.value = IntOffset(x.toInt(), y.toInt()) }
}


// ==================================================================================
// HELPERS & TOOLTIPS
// ==================================================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TooltipScope.tooltipContent(isLyricsValid:Boolean, templateFragment: String) {
    // The tooltip has content only for an invalid row; for a valid row it is empty.
    if (!isLyricsValid) {
        PlainTooltip(containerColor = Color(0xFF34EB71), contentColor = Color.White) {
            Text("Veuillez suivre ce format: $templateFragment")
        }
    }
}

// The displayed line is kept without leading spaces; the saved text always ends with a space.
private fun applyLyricsEdit(
    lyricsLyne: String,
    lyricsLines: SnapshotStateList<String>,
    index: Int,
    editedLyricsMap: SnapshotStateMap<Int, String>,
    currentStanza: Int
) {
    // For example, "  ma ha" is shown as "ma ha" and stored as "ma ha ".
    var trimmed = lyricsLyne.trimStart()
    val dataToSave = if (trimmed.endsWith(" ")) trimmed else "$trimmed "
    lyricsLines[index] = trimmed
    // Line 0 is the shown stanza and each added line the stanza after it.
    editedLyricsMap[currentStanza + index] = dataToSave
}

/**
 * Lyric row field: every change is fitted to the template by transformLyricsInput, then stored by
 * applyLyricsEdit.
 */
@Composable
private fun lyricsLineField(
    displayedLine: String,
    isEditable: Boolean,
    canAdd: Boolean,
    isLyricsValid: Boolean,
    lyricsLines: SnapshotStateList<String>,
    index: Int,
    templateFragment: String,
    editedLyricsMap: SnapshotStateMap<Int, String>,
    currentStanza: Int
) {
    // Rebuilt when templateFragment changes, so the transform follows the current template.
    val transform = remember(templateFragment) { { input: String -> transformLyricsInput(input, templateFragment) } }
    // Keyed on lyricsLines, index and currentStanza so the callback is rebuilt when any of them
    // changes and never writes through stale values.
    val onAction = remember(lyricsLines, index, currentStanza) { { action:String ->
        applyLyricsEdit(action, lyricsLines, index, editedLyricsMap, currentStanza) } }

    MyTextEditField (displayedLine,13.sp,  null, Color.White,8.dp,SolidColor(Color.White),
        isEditable, canAdd, !isLyricsValid, transform, onAction)
}

/**
 * A plus icon on row 0 and a cross on the other rows, matching the add and remove actions.
 */
@Composable
private fun lineToggleIcon(index: Int) {
    Icon(
        if (index == 0) Icons.Default.Add else Icons.Default.Clear,
        "Ajouter enlever ligne lyrics",
        tint = if (index == 0)
            MaterialTheme.colorScheme.secondary.copy(1f)
        else
            MaterialTheme.colorScheme.tertiary.copy(1f)
    )
}

/**
 * Desktop save. It sends notes, the merged lyrics, the template, the marker and both separators.
 */
private fun saveDialogState(
    editState: TUOEditState,
    editedLyricsMap: MutableMap<Int, String>,
    currentStanza: Int,
    lyricsLines: SnapshotStateList<String>,
    notes: SnapshotStateMap<Int, String>,
    originalNotes: SnapshotStateMap<Int, String>,
    originalLyricsByStz: MutableMap<Int, String>,
    globalIndex: Int,
    initialSep: String,
    onSave: (TUOEditState) -> Unit,
    templateFragment: String,
    marker: String,
    newSep: String
) {
    // Existing stanzas come first and edits override them. For example, {1:"a "} merged with edits
    // {2:"b "} saves both stanzas.
    val finalLyricsMap = editState.lyricsByStanza.toMutableMap()
    finalLyricsMap.putAll(editedLyricsMap)
    // Falls back to the trimmed first row only when the current stanza appears in neither map.
    if (!finalLyricsMap.containsKey(currentStanza)) {
        finalLyricsMap[currentStanza] = lyricsLines.getOrNull(0)?.trim() ?: ""
    }
    onSave(
        TUOEditState(
            tuoIndex = globalIndex,
            notesByVoice = notes.toMap(),
            originalNotes = originalNotes.toMap(),
            lyricsByStanza = finalLyricsMap,
            originalLyricsByStanza = originalLyricsByStz.toMutableMap(),
            templateFragment = templateFragment,
            marker = marker.ifEmpty { "_" },
            originalSep = initialSep,
            sep = newSep
        )
    )
}

// Lyric unpacking, smart-Y lyric conversion, and the input transforms for lyrics, musical and marker text.
private fun unpackLyrics(lyrics: String): String {
    // Comments are taken from the input before any replacement, so they come back unaltered after
    // the rewrites below.
    val commentsIterator = Solfa.REGEX_COMMENT.findAll(lyrics).iterator()
    return lyrics
        .replace(Solfa.REGEX_LYRICS_REPETITION, ::unpackLyricsRepeat)
        // Step 5.1: Add a hyphen before each syllable marker,
        // unless it follows punctuation (?:,.;) or a space
        // e.g., "-foro_fe" -> "-foro-_fe"
        .replace(Regex("(?<![\\?:,\\.; ])_"), "-_")
        // Step 5.2: Clean up trailing and repeating hyphens
        .replace(Regex("_-(?=_)"), "_")
        .replace(" -_", "_")
        .replace("--_", "-_")
        // Step 6: Tidy up
        .replace(Regex("_$"), "") // Remove trailing underscore
        // Step 7: Restore original comments
        .replace(Solfa.REGEX_COMMENT) { unpackLyricsNextComment(commentsIterator, it) }
}

/**
 * Applies a series of transformations to the raw lyrics string to generate a
 * clean, syllabic representation.
 *
 * This method, NOT the unpackLyrics(), should be called to syllabify lyrics,
 * since it finishes by passing its result through unpackLyrics().
 *
 * @param lyrics The raw lyrics string; its comments are kept and restored.
 * @return a string with all syllables separated by "_".
 */
private fun smartYLyrics(lyrics: String): String {
    // Captured from the raw input, so comments come back as written even though the replacements
    // below run over them.
    val commentsIterator = Solfa.REGEX_COMMENT.findAll(lyrics).iterator()
    return lyrics
        // Step 1.1: Insert a marker after each stage-1 match
        .replace(Solfa.REGEX_VOWELS_STAGE1, "$0_")
        // Step 1.2
        .replace(Solfa.REGEX_VOWELS_STAGE2, "$1_")
        .replace(Solfa.REGEX_VOWELS_STAGE3, "$1_") // Clean up
        .replace(" ", " _")
        .replace("_\\ _", " ") // Collapse markers around an escaped space
        .replace("_\\", "") // Remove any leftover `\` markers
        .replace("_0", "") // Remove marker for a null char that wasn't followed by a space
        // Step 2.1: Re-split syllables around Malagasy nasal n and m
        .replace(Solfa.REGEX_MALAGASY_MN, "$1$2_$3")
        // Step 2.2: Adjust the nasal splits left by Step 2.1
        .replace(Solfa.REGEX_MALAGASY_MN_STAGE2,"$1-_")
        .replace("_n'","n'_")
        // Step 4: Restore original comments
        .replace(Solfa.REGEX_COMMENT) { smartYLyricsNextComment(commentsIterator, it) }
        // Step 5: Unpack repetitions and hyphenate syllables
        .let { res -> unpackLyrics(res) }
}

/**
 * Transforms the user-provided lyrics string to match the syllable count of template,
 * i.e. its letters other than z.
 * If the user-provided lyrics count is less than or equal to that count,
 * the input is returned as is; otherwise, syllables are merged until count is decreased by excess
 */
fun transformLyricsInput(input: String, template: String): String {
    // Counts the template's letters other than z. For example, "D.D z" gives 2.
    val targetCount = template.count { it.isLetter() && it.lowercaseChar() != 'z' }
    
    // 1. Initial syllabification and filter out empty entries caused by double underscores
    var processed = smartYLyrics(input)
    // Syllables are the non-empty pieces between "_" markers in smartYLyrics' output.
    val currentSyllables = processed.split("_").filter { it.length > 0 }.toMutableList()
    val currentCount = currentSyllables.size
    
    // Input that is already short enough comes back unchanged, not in syllabified form.
    if (currentCount <= targetCount) {
        return input
    }

    val excess = currentCount - targetCount

    // 2. Reduce by merging exactly `excess` times.
    for (i in 1..excess) {
        // With a target of 0, merging stops at a single piece.
        if (currentSyllables.size < 2) break

        // We always merge the final two elements.
        val lastIdx = currentSyllables.size - 2
        
        // Trim surrounding whitespace before merging
        val item1 = currentSyllables[lastIdx].trimEnd()
        val item2 = currentSyllables[lastIdx + 1].trimStart()

        // Smart Bridging: If vowel-to-single-consonant, join without space.
        val vowels = "aeiouyòàéìỳAEIOUY"
        // Hyphens are ignored when finding the last letter of the first piece; an empty piece
        // gives ' ', which is not a vowel.
        val lastChar = item1.replace("-", "").lastOrNull() ?: ' '
        val isVowelToConsonant = lastChar in vowels && item2.length == 1 && item2.first() !in vowels

        if (item2.isNotEmpty()) {
            if (isVowelToConsonant) {
                // e.g., ro + v -> rov
                currentSyllables[lastIdx] = item1 + item2
            } else {
                // The backslash-space joint counts as one syllable in validateLyricsInput, which
                // subtracts one per backslash.
                currentSyllables[lastIdx] = item1 + "\\ " + item2
            }
            currentSyllables.removeAt(lastIdx + 1)
        } else {
            // Explicitly merging with a space marker if item2 is empty
            currentSyllables[lastIdx] = item1 + "\\"
            currentSyllables.removeAt(lastIdx + 1)
        }
    }
    
    // The pieces are joined with no separator, so the "_" markers disappear and only hyphens and
    // joints remain.
    val rawResult = currentSyllables.joinToString("")

    // 3. Move a hyphen that precedes a nasal m or n after it, e.g. `-m` -> `m-`
    val REGEX_MALAGASY_MN_OUTPUT = Regex("-([mn])")
    // For example, "ha-mpy" becomes "ham-py".
    val result =  rawResult.replace(REGEX_MALAGASY_MN_OUTPUT,"$1-")
    if (result != rawResult) {
    }
    return result
}

/**
 * Normalises typed solfa: lowercase letters, '.' becomes '•', ';' becomes "• ,", '-' becomes '―',
 * and apostrophes and commas after a letter become superscript or subscript octave digits. Stacked
 * marks merge into one digit up to 4. For example, "d''" becomes "d¹'", then "d²"; "s,," becomes
 * "s₁,", then "s₂". Each replace runs once, in order, so the pairs are listed from low to high.
 */
private fun transformMusicalInput(input: String): String {
    // 1. Lowercase
    // 2. Apostrofo ("'") dopo una lettera diventa superscript 1
    // 3. Virgola (",") dopo una lettera diventa subscript 1
    // 4. Gestisci combinazioni successive.
// Apostrophe (') -> Superscript
    val musicalFinal = input.lowercase()
        .replace(";", "• ,")
        .replace(".", "•")
        .replace("-", "―")
        .replace(Regex("(?<=[a-z])[']"), "¹")
        // Gestisci comma (,) -> Subscript
        .replace(Regex("(?<=[a-z])[,]"), "₁")
        // Logica di combinazione fissa, dai più specifici ai più generici
        // Combinazioni a 2 elementi
        .replace("¹¹", "²")
        .replace("¹'", "²")
        .replace("²¹", "³")
        .replace("²'", "³")
        // Combinazioni a 3 elementi (dipendono dalle precedenti)
        .replace("³'", "⁴")
        .replace("³¹", "⁴")
        .replace("₁,", "₂")
        .replace("₁₁", "₂")
        .replace("₂,", "₃")
        .replace("₂₁", "₃")
        .replace("₃,", "₄")
        .replace("₃₁", "₄")
        // Finalizzazione: eventuali apostrofi residui
        .replace("'", "¹")
    return musicalFinal
}

/**
 * Case-sensitive: "dc" and "ds" become uppercase, and ".)" becomes a single character written as a
 * surrogate pair.
 */
private fun transformMarkerInput(input: String): String {
    return input
        .replace("dc", "DC")
        .replace("ds", "DS")
        .replace(".)", "\uD834\uDD10")
}

/**
 * Function object wrapping transformMusicalInput, usable wherever a (String) -> String instance is
 * expected.
 */
internal object TransformMusicalInputRefA : (String) -> String {
    override fun invoke(input: String): String {
        return transformMusicalInput(input)
    }
}

/**
 * Second function object with the same behaviour as TransformMusicalInputRefA.
 */
internal object TransformMusicalInputRefB : (String) -> String {
    override fun invoke(input: String): String {
        return transformMusicalInput(input)
    }
}

/**
 * Single text field used to edit solfa notation.
 *
 * The field keeps its own [TextFieldValue] (text and selection) and resynchronises it
 * whenever [value] changes from outside, keeping the cursor where it was if it still fits.
 * When [isWarn] is true a border in the theme's tertiary colour is drawn around the field.
 */
@Composable
fun SolfaTextEditField(
    value: String,
    customFontSize: TextUnit,
    font: FontFamily? = FontFamily.SansSerif,
    color: Color,
    customPadding: Dp,
    customBrush: Brush,
    isWarn: Boolean? = false,
    readOnly: Boolean,
    funTransform: ((String) -> String)? = null,
    onValueChng: (String) -> Unit
) {
    // Seeded only once from the first value; later external values arrive through the
    // LaunchedEffect below.
    var textFieldValueState by remember {
        mutableStateOf(TextFieldValue(value, TextRange(value.length)))
    }

    // Apply external changes of [value] while keeping the selection when it is still in range.
    LaunchedEffect(value) {
        if (textFieldValueState.text != value) {
            val newSelection = if (textFieldValueState.selection.start <= value.length)
                textFieldValueState.selection
            else
                TextRange(value.length)
            textFieldValueState = TextFieldValue(value, newSelection)
        }
    }

    // The selection is taken from the new value as is, with the transformed text.
    BasicTextField(
        value = textFieldValueState,
        onValueChange = { newValue ->
            val transformed = funTransform?.invoke(newValue.text) ?: newValue.text
            textFieldValueState = newValue.copy(text = transformed)
            onValueChng(transformed)
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
            .border(
                if (isWarn!!) 1.dp else 0.dp,
                if (isWarn) MaterialTheme.colorScheme.tertiary.copy(alpha = 1f) else Color.Transparent,
                RoundedCornerShape(4.dp)
            )
            .padding(customPadding),
        readOnly = readOnly,
        textStyle = TextStyle(color = color, fontSize = customFontSize, fontFamily = font),
        keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Ascii),
        cursorBrush = customBrush
    )
}

/**
 * Validates the user's musical input against a regex pattern derived from a reference
 * template.
 *
 * ## Add and drop keys `>` and `<`
 * When [input] matches [Solfa.REGEX_NOTE_TOADD], or contains `<`, the template regex is
 * bypassed and a **preview string** is returned instead. Callers check
 * [ValidNoteResult.isValid] and may use [ValidNoteResult.message] to render preview text
 * below the field.
 *
 * @param input    Current text in the TextField.
 * @param template Reference template.
 * @return [ValidNoteResult] containing validity and optional preview message.
 */
internal fun validateMusicalInput(input: String, template: String): ValidNoteResult {
    // An empty template makes every note invalid with no message, so no banner is shown but the
    // field is marked and the desktop save is disabled.
    if (template.isEmpty()) return ValidNoteResult(isValid = false, message = "")

    // --- 1. `>` adds a note, `<` removes one — return preview, skip regex ---
    // This block must come before the cleaning below, which removes these annotations.

    Solfa.REGEX_NOTE_TOADD.find(input)?.let { matchAddNote ->
        val fullMatch = matchAddNote.value.replace(">", "")
        // The preview is built from match groups 1 and 2 (the origin) and 3 and 4 (the new note).
        val firstNoteOrigin = matchAddNote.groupValues[1] + matchAddNote.groupValues[2]
        val newNote = matchAddNote.groupValues[3] + matchAddNote.groupValues[4]
        val previewText = "+ $firstNoteOrigin \u21a0 $newNote" // ↠
        return ValidNoteResult(isValid = true, message = previewText)
    }

    if (input.contains("<")) {
        val matchDropNote = Solfa.REGEX_NOTE_TODROP.find(input)
        if (matchDropNote != null) {
            val droppedNote = matchDropNote.groupValues[1]
            val octaveSubscript = matchDropNote.groupValues[2]
            val previewText = "${droppedNote + octaveSubscript} \u232B ?" // ⌫
            return ValidNoteResult(isValid = true, message = previewText)
        }
        // A "<" that does not form a valid drop is reported as an error.
        return ValidNoteResult(isValid = false, message = "< incorrect")
    }

    // --- 2. Normal editing path: strip parentheses and spaces ---

    val cleanInput = input
        .replace("(", "").replace(")", "").replace(" ", "")
        .replace(Solfa.REGEX_NOTE_TOADD, "$3$4")  // keep only the shifted note
        .replace(Solfa.REGEX_NOTE_TODROP, "$1$2") // keep only the dropped note

    // Parentheses and spaces are removed from the template as from the input; its other symbols
    // stay and are matched literally.
    val cleanTemplate = template.replace("(", "").replace(")", "").replace(" ", "")

    // --- 3. Regex construction ---
    // Each letter of the template becomes one solfa token followed by optional octave marks.
    // The multi-char tokens (di, ri, fi, si, ta) are listed before the single-char class so
    // they are not consumed as separate letters.

    val pitchRegexPattern = "(?:\u2015|di|ri|fi|si|ta|[drmfsltz])[\u2084\u2083\u2082\u2081\u00B9\u00B2\u00B3\u2074]*"

    val regexBuilder = StringBuilder()
    cleanTemplate.forEachIndexed { index, char ->
        when {
            // `until` excludes the upper bound, so lowercase 'z' falls through to its own branch
            // below.
            char in 'A' until 'Z' || char in 'a' until 'z' ->
                regexBuilder.append(pitchRegexPattern)

            char == 'z' ->
                regexBuilder.append(" ?")

            // The template's '.' must appear as '•', the form transformMusicalInput produces.
            char == '.' ->
                regexBuilder.append("\u2022") // •

            char == ',' -> regexBuilder.append(",") // ,
            char == '-' -> {
                // In the sequence ".-," the '-' only allows optional whitespace.
                val prevChar = if (index > 0) cleanTemplate[index - 1] else null
                val nextChar = if (index < cleanTemplate.lastIndex) cleanTemplate[index + 1] else null

                if (prevChar == '.' && nextChar == ',') {
                    regexBuilder.append("?[\\s]*")
                } else {
                    // Held note in the middle of the melodic line.
                    regexBuilder.append("\u2015")
                }
            }
            else -> regexBuilder.append(Regex.escape(char.toString()))
        }
    }

    // Anchored, so the whole input must match. For example, template "D.D" accepts "d•r" and
    // rejects "d•r•".
    val regex = "^${regexBuilder}$".toRegex()

    // --- 4. Matching and return ---
    val isValid = regex.matches(cleanInput)

    return ValidNoteResult(
        isValid = isValid,
        message = if (isValid) "" else "Erreur"
    )
}

// Checks that the syllable count of the lyrics matches the number of note slots in the template.
// Each backslash in the input merges two syllables into one.
private fun validateLyricsInput(cleanInput: String, template: String): Boolean {
    // The vowel list matches the one transformLyricsInput uses for bridging.
    val vowels = "aeiouy\u00f2\u00e0\u00e9\u00ec\u1ef3AEIOUY"
    val expectedSyllableCount = template.count { it.lowercaseChar() != 'z' && it.isLetter() }
    // Each match is one vowel group with the consonants around it. For example, "ta\ rav" gives 2
    // matches, and its 1 backslash makes 1.
    val syllableRegex = Regex("[^$vowels]*[$vowels]+[^$vowels]*", RegexOption.IGNORE_CASE)
    val foundSyllables = syllableRegex.findAll(cleanInput).toList()
    val rawSyllableCount = foundSyllables.size
    val backslashCount = cleanInput.count { it == '\\' }
    // With backslashes the count never drops below 1. Empty input gives 0, which is valid only for
    // a template with no letters other than z.
    val actualSyllableCount = if (backslashCount > 0) {
        (rawSyllableCount - backslashCount).coerceAtLeast(1)
    } else {
        rawSyllableCount
    }
    return actualSyllableCount == expectedSyllableCount
}

// Merges the rhythmic templates of the four voices into a single template.
fun getGlobalTemplate(editState: TUOEditState): String {
    // Each voice becomes a template string. Add-note forms keep their groups 3 and 4 and drops
    // lose "<", as in validation.
    val voiceTemplates = (0..3).map { voiceIdx ->
        val notes = editState.notesByVoice[voiceIdx] ?: ""
        val filteredNotes = Solfa.REGEX_NOTE_TOADD.replace(notes, "\$3\$4").replace("<", "")
        Regex("[()]").replace(notesToTemplate(filteredNotes), "")
    }
    val maxLen = voiceTemplates.maxOfOrNull { it.length } ?: 1
    val result = StringBuilder()
    // Works column by column across the voices. For example, "d•r" in voice 0 and three empty
    // voices give "D.D".
    for (i in 0 until maxLen) {
        val chars = voiceTemplates.mapNotNull { it.getOrNull(i) }.toSet()
        // Needed for the 'z' case: a blank column right after a dot column.
        val previousChars = if (i > 0) {
            voiceTemplates.mapNotNull { it.getOrNull(i - 1) }.toSet()
        } else {
            "".toSet()
        }
        val activeChars = voiceTemplates.mapNotNull { it.getOrNull(i) }
        // '-' wins only when every voice that reaches this column has '-'.
        val isAllHyphen = activeChars.isNotEmpty() && activeChars.all { it == '-' }
        // A note in any voice wins over separators; a blank right after a dot becomes 'z'
        val combinedChar = when {
            'D' in chars -> 'D'
            isAllHyphen -> '-'
            '.' in chars -> '.'
            ',' in chars -> ','
            '.' in previousChars && ' ' in chars -> 'z'
            else -> ' '
        }
        // A comma takes the place of a space just before it, so " ," collapses to ",".
        if (combinedChar == ',' && result.isNotEmpty() && result.last() == ' ') {
            result.deleteCharAt(result.length - 1)
        }
        val lastChar = if (result.isNotEmpty()) result.last() else null
        // Avoid doubling dots and commas
        if (!(combinedChar == '.' && lastChar == '.') && !(combinedChar == ',' && lastChar == ',')) {
            result.append(combinedChar)
        }
    }
    return result.toString()
}

// Converts solfa notes into a template: 'D' for a note, separators kept, blanks as spaces.
private fun notesToTemplate(notes: String): String {
    if (notes.isEmpty()) {
        // A silent voice still adds one character, which getGlobalTemplate turns into a blank
        // column when it stands alone.
        return "z"
    }
    // '―' and '•' go back to '-' and '.', octave digits are removed, and two-letter notes collapse
    // to one uppercase letter, so each note is one regex match.
    val cleaned = Regex("[\u00b3\u2083\u00b2\u2082\u00b9\u2081]")
        .replace(notes.replace("\u2015", "-").replace("\u2022", "."), "")
        .replace("di", "D")
        .replace("ri", "R")
        .replace("fi", "F")
        .replace("si", "S")
        .replace("ta", "T")
    // Characters this pattern does not cover produce no output.
    val noteRegex = Regex("([drmfsltDRFSTz][ia]?|[.,()\\s-])")
    val template = StringBuilder()
    val matches = noteRegex.findAll(cleaned)
    for (match in matches) {
        val value = match.value
        // Separators are copied as they are.
        if (Regex("[.,-]").matches(value)) {
            template.append(value)
            continue
        }
        // Each whitespace character gives one space.
        if (value.trim().isEmpty()) {
            template.append(" ")
            continue
        }
        // Parentheses add nothing to the template.
        if (Regex("[()]").matches(value)) {
            template.append("")
            continue
        }
        template.append("D")
    }
    return template.toString()
}
