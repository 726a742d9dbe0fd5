/*
 * Shows another form of the time-unit editing popup: a staff preview, index navigation with a
 * typed index field, a save button enabled only when something differs, a field for the global
 * template, and a marker picker. Notes start from editState and the template is recomputed from
 * them whenever they change. On Android, the template field either saves at once or opens the
 * marker popup. The marker popup restores the notes from editState, derives a separator from the
 * chosen marker and saves.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties
import mg.dot.pelvoro.solfa.MarkerPopup
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.ui.LocalSolfaKeyboardState
import unnamed.SharedScreenModel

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
    // Re-keyed on globalIndex, so the shown index resets whenever the caller passes a new one.
    val currentIndex = remember(globalIndex) { mutableStateOf(globalIndex) }
    // Remembered without a key: the working notes are seeded once and kept when the index changes.
    val notes = remember { mutableStateMapOf<Int, String>().apply { putAll(editState.notesByVoice) } }
    val isAndroid = remember { getPlatform().name.startsWith("Android") }
    val keyboardState = LocalSolfaKeyboardState.current
    val keyboardController = LocalSoftwareKeyboardController.current
    var selectedVoiceIndex = remember { mutableStateOf(0) }
    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // Not remembered, so it is rebuilt from editState.notesByVoice on every composition. The
    // comparisons below and the marker popup use these current values.
    val originalNotes = mutableStateMapOf<Int, String>().apply {
        putAll(editState.notesByVoice)
    }
    // Also rebuilt on each composition, from editState.lyricsByStanza.
    val originalLyricsByStz = mutableStateMapOf<Int, String>().apply {
        putAll(editState.lyricsByStanza)
    }
    var templateFragment = remember { mutableStateOf(editState.templateFragment) }
    var newSep = remember { mutableStateOf(editState.sep) }
    var marker = remember { mutableStateOf(editState.marker) }
    // Fixed at first composition. The save button's enabled check compares the edited separator
    // against this value.
    val initialSep = remember { editState.sep }
    val initialMarker = remember { editState.marker }

    // Same template recomputation as in the other dialog: any note change relaunches it, and only
    // notesByVoice is read.
    LaunchedEffect(notes.toMap()) {
        val tempState = TUOEditState(
            tuoIndex = editState.tuoIndex,
            notesByVoice = notes.toMap(),
            originalNotes = editState.originalNotes,
            lyricsByStanza = editState.lyricsByStanza,
            originalLyricsByStanza = editState.originalLyricsByStanza,
            templateFragment = templateFragment.value,
            marker = editState.marker
        )
        val computedGlobal = getGlobalTemplate(tempState)
        if (computedGlobal != templateFragment.value) {
            templateFragment.value = computedGlobal
        }
    }

    val result = remember {
        mutableStateListOf<String>().apply {
            val existing = editState.lyricsByStanza[currentStanza] ?: ""
            if(existing.isEmpty() && canAdd)add("_")
            else add(existing)
        }
    }
    // Rebuilt from all stanza values whenever the caller passes a different lyrics map.
    val lyricsLines = remember(editState.lyricsByStanza) {
        mutableStateListOf<String>().apply {
            addAll(editState.lyricsByStanza.values)
        }
    }

    val editedLyricsMap = remember {
        mutableStateMapOf<Int, String>().apply {
            putAll(editState.lyricsByStanza)
        }
    }
    var showMarkerPopup by remember { mutableStateOf(false) }
    // Window coordinates of the marker button, rounded to pixels; the marker popup is placed
    // relative to them.
    var markerButtonPos by remember { mutableStateOf(IntOffset.Zero) }

    LaunchedEffect(
        selectedVoiceIndex.value,
        notes[selectedVoiceIndex.value]
    ) {
        // Keeps the solfa keyboard's text equal to the selected voice's normalised note.
        if (keyboardState.isVisible()) {
            val currentRawText = notes[selectedVoiceIndex.value] ?: ""
            val transformedText = transformMusicalInput(currentRawText)

            keyboardState.setCurrentText(transformedText)
        }
    }

    val isEditMode = sharedScreenModel.modeEditor.collectAsState()

    LaunchedEffect(isEditMode.value) {
        if (!isEditMode.value) {
            onDismiss()
        }
    }

    // An outside tap dismisses only off Android and only while the solfa keyboard is hidden. Back
    // press and outside-tap flags follow the same Android and keyboard rule as the other dialog.
    androidx.compose.ui.window.Popup(
        offset = menuPosition,
        onDismissRequest = {
            if (!isAndroid && !keyboardState.isVisible()) {
                onDismiss()
            }
        },
        properties = PopupProperties(
            focusable = !isAndroid,
            dismissOnBackPress = !isAndroid || !keyboardState.isVisible(),
            dismissOnClickOutside = !isAndroid || !keyboardState.isVisible()
        )
    ) {
        Surface(
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
            shadowElevation = 10.dp,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier
                .width(360.dp)
                .heightIn(max = 700.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp)
            ) {
                if(true){
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Going back above index 0 decrements the local counter and reports the
                        // new index to the caller.
                        IconButton(
                            onClick = {
                                if (currentIndex.value > 0) {
                                    // Steps back only above 0. On Android the button is also
                                    // disabled at 0; elsewhere it stays enabled but does nothing
                                    // there.
                                    currentIndex.value--
                                    onIndexChanged(currentIndex.value)
                                }
                            },
                            enabled = !isAndroid ||currentIndex.value > 0
                        ) {
                            Text(
                                text = "◀",
                                style = MaterialTheme.typography.titleMedium,
                                color = if (isAndroid && currentIndex.value == 0) Color.Gray else Color.Black
                            )
                        }
                        // A typed number goes to the caller without touching currentIndex, and
                        // non-numeric text is ignored. The field keeps showing currentIndex until
                        // a new globalIndex re-keys it.
                        TextField(
                            value = currentIndex.value.toString(),
                            onValueChange = { newText ->
                                newText.toIntOrNull()?.let { onIndexChanged(it) }
                            },
                            modifier = Modifier.width(40.dp),
                            singleLine = true,
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent, // Fond transparent en focus
                                unfocusedContainerColor = Color.Transparent, // Fond transparent hors focus
                            ),
                            textStyle = TextStyle(
                                fontSize = 15.sp,
                                textAlign = TextAlign.Center,
                                color = Color.Black
                            )
                        )
                        // Pre-increment: the local counter moves ahead by one and the caller
                        // receives the new index.
                        IconButton(onClick = { onIndexChanged(++currentIndex.value) }) {
                            Text(
                                text = "▶",
                                style = MaterialTheme.typography.titleMedium,
                                color = Color.Black
                            )
                        }
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 32.dp),
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Saves a copy of editState with the working notes and lyrics maps, the
                        // template, the separator and the marker.
                        Button(
                            onClick = {
                                onSave(
                                    editState.copy(
                                        notesByVoice = notes,
                                        lyricsByStanza = editedLyricsMap,
                                        templateFragment = templateFragment.value,
                                        sep = newSep.value,
                                        marker = marker.value
                                    )
                                )
                            },
                            enabled = notes != originalNotes || originalLyricsByStz != editedLyricsMap || templateFragment.value != editState.templateFragment || newSep.value != initialSep
                        ) {
                            // The icon is black under the same four comparisons that enable the
                            // button, and gray otherwise.
                            Icon(
                                Icons.Default.Done,
                                tint = if (notes != originalNotes || originalLyricsByStz != editedLyricsMap|| templateFragment.value != editState.templateFragment || newSep.value != initialSep) Color.Black else Color.Gray,
                                contentDescription = ""
                            )
                        }
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    // ────────────────────────────────────────────────
                    // Aperçu de la portée
                    // ────────────────────────────────────────────────
                    Text(

                        text = "Aperçu Pelvoro",
                        style = MaterialTheme.typography.labelMedium.copy(color = Color.Gray),
                        modifier = Modifier.padding(bottom = 18.dp)
                    )

                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        tonalElevation = 2.dp,
                        modifier = Modifier.padding(bottom = 16.dp)

                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(150.dp)
                        ) {
                            // Staff preview drawn from the time unit, the current stanza and the
                            // voice anchors.
                            MiniPortée(tuo, currentStanza, anchorsByVoice)
                        }

                    }

                    if (tuo != null) {
                        Text(
                            text = "MODÈLE GLOBAL _(combien de temps l'anchor doit tenir )",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Opens the marker popup and records this button's window position for
                        // placing it.
                        TextButton(
                            onClick = {
                                showMarkerPopup = true
                            },
                            modifier = Modifier.onGloballyPositioned { coordinates ->
                                markerButtonPos = coordinates.localToWindow(Offset.Zero).round()
                            }
                        ) {
                            Text(
                                "MARKER ${marker.value} ",
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // Newlines are removed from the typed template so it stays on one line.
                        TextFieldLinoLeoTimes(
                            value = templateFragment.value,
                            onValueChange = { newValue ->
                                templateFragment.value = newValue.replace(Regex("\\r?\\n"), "")
                                if (!isAndroid) {
                                    // Off Android, editing the template hides the system keyboard
                                    // while the solfa keyboard is visible.
                                    if (keyboardState.isVisible()) {
                                        keyboardController?.hide()
                                    }

                                }
                                if (isAndroid && templateFragment.value.isEmpty()) {
                                    // On Android, clearing the template saves at once with the
                                    // current notes, lyrics, separator and marker.
                                    onSave(
                                        editState.copy(
                                            tuoIndex = globalIndex,
                                            notesByVoice = notes,
                                            lyricsByStanza = editedLyricsMap,
                                            templateFragment = templateFragment.value,
                                            sep = newSep.value,
                                            marker = marker.value
                                        )
                                    )
                                }
                                if (isAndroid && templateFragment.value.isNotEmpty()) {
                                    // On Android, a non-empty template opens the marker popup
                                    // right away.
                                    showMarkerPopup = true
                                }

                            },
                            placeholder = {
                                if (templateFragment.value.isEmpty()) {
                                    Text(
                                        "Motif commun...",
                                        style = TextStyle(
                                            fontSize = 16.sp,
                                            fontFamily = LinoLeoTimes,
                                            textAlign = TextAlign.Center,
                                            color = Color.LightGray.copy(alpha = 0.6f)
                                        )
                                    )
                                }
                            },
                            textStyle = TextStyle(
                                fontSize = 16.sp,
                                fontFamily = LinoLeoTimes,
                                textAlign = TextAlign.Center
                            ),
                            enabled = isEditable,
                            singleLine = true,
                            maxLines = 1,
                            modifier = Modifier.onFocusChanged { focusState ->
                                if (!isAndroid) {
                                    if (!focusState.isFocused) {
                                        keyboardState.detach() // Quand on quitte, on cache tout
                                    }
                                }

                            }
                        )
                    }

                    if (isEditable) {

                        if (canAdd) {
                            // Shown only when adding is allowed: a disabled field holding the
                            // fixed text "1".
                            TextFieldLinoLeoTimes(
                                value = "1",
                                onValueChange = { newValue ->
                                },
                                textStyle = TextStyle(
                                    fontSize = 16.sp,
                                    fontFamily = LinoLeoTimes,
                                    textAlign = TextAlign.Center
                                ),
                                singleLine = true,
                                maxLines = 2,
                                enabled = false
                            )
                        }
                    } else {
                        Text(
                            text = "Lecture seule",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.Gray
                        )
                    }
                }
            }
        }
    }
    if (showMarkerPopup) {
        // The popup is placed at the button's window position shifted by fixed pixel amounts.
        val globalPos = IntOffset(
            x = markerButtonPos.x + 180,
            y = markerButtonPos.y + 100
        )

        MarkerPopup(
            offset = globalPos,
            onDismiss = { showMarkerPopup = false },
            onValueChanged = { value ->
                notes.clear()
                marker.value = value
                notes.putAll(originalNotes)
                newSep.value =  when(marker.value){
                    "R" ->  when(templateFragment.value.replace(" ", "").length){
                        1 -> "S1"
                        2->"S2"
                        else -> "S2"
                    }
                    "S1" -> "S1"
                    "S2" -> "S2"
                    else -> "S2"
                }
                val newRawSep = when(marker.value){
                    "S1" -> "S2"
                    else -> marker.value
                }

                onSave(
                    TUOEditState(
                        tuoIndex = globalIndex,
                        notesByVoice = originalNotes,
                        originalNotes = originalNotes,
                        lyricsByStanza = originalLyricsByStz,
                        originalLyricsByStanza = originalLyricsByStz,
                        templateFragment = templateFragment.value,
                        marker = marker.value,
                        sep = newSep.value
                    )
                )
                showMarkerPopup = false
            }
        )
    }
}
