/*
 * Builds the main screen's Compose chrome: a top bar that swaps between a scrolling song title and
 * a search field, a key button whose dropdown switches the song to C or back, and a drawer listing
 * song categories with their counts. Every change leaves through callbacks or the shared screen
 * model; only the dropdown keeps remembered local state. MainTopBar places TranspositionDropdown
 * in its actions, and the dropdown turns a key name into an offset with the private getIntervalToC
 * helper. AppDrawer draws the same entries in both orientations, changing only the label size.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme.typography
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Stateless top bar: the caller owns search state, text, keyboard mode and focus, and gets every
 * change back through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTopBar(
    modifier: Modifier = Modifier,
    isSearchActive: Boolean,
    isLandscape: Boolean,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    isAndroid: Boolean,
    isNumericKeyboard: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    onEnableNumericClick: () -> Unit,
    onFieldFocused: () -> Unit,
    songTitle: String,
    scrollState: ScrollState,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    onOpenDrawer: () -> Unit,
    isQrVisible: Boolean,
    isAndroidLandscape: Boolean,
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
) {
    // AnimatedContent keyed on isSearchActive animates between the two title contents whenever the
    // flag flips.
    TopAppBar(
        title = {
            AnimatedContent(
                targetState = isSearchActive,
                label = "SearchTransition",
            ) { searchActive ->
                if (searchActive) {
                    // The focusRequester lets the caller move focus into the field when search
                    // opens; onFieldFocused fires only when focus is gained, not when it is lost.
                    TextField(
                        value = textInput,
                        onValueChange = onTextChanged,
                        modifier = Modifier
                            .focusRequester(focusRequester)
                            .onFocusChanged { if (it.isFocused) onFieldFocused() },
                        singleLine = true,
                        interactionSource = sharedInteractionSource,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (isAndroid && isNumericKeyboard) KeyboardType.Number else KeyboardType.Text
                        ),
                        trailingIcon = {
                            Row {
                                // The keyboard switch appears only on Android, matching the
                                // keyboardType rule above, so on other platforms the field always
                                // uses a text keyboard.
                                if (isAndroid) {
                                    // The label names the mode the tap switches to: "ABC" while
                                    // numeric, "123" while text. Leaving numeric calls
                                    // onToggleNumericKeyboard, but entering it calls
                                    // onEnableNumericClick.
                                    TextButton(onClick = if (isNumericKeyboard) onToggleNumericKeyboard else onEnableNumericClick) {
                                        Text(if (isNumericKeyboard) "ABC" else "123")
                                    }
                                }
                                // Clearing is delegated entirely to the caller; the icon has no
                                // content description.
                                IconButton(onClick = onClearSearch) {
                                    Icon(Icons.Default.Close, contentDescription = null)
                                }
                            }
                        },
                    )
                } else {
                    // With one line and horizontal scrolling, a long title stays on a single row
                    // and scrolls through the caller's scrollState instead of wrapping.
                    Text(
                        songTitle,
                        maxLines = 1,
                        modifier = Modifier.horizontalScroll(scrollState),
                    )
                }
            }
        },
        navigationIcon = {
            if (!isQrVisible && !isAndroidLandscape) {
                // The drawer button is hidden while the QR view shows and in Android landscape, so
                // onOpenDrawer cannot be reached from this bar in those states.
                IconButton(onClick = onOpenDrawer) {
                    Icon(Icons.Default.Menu, contentDescription = "Menu")
                }
            }
        },
        actions = {
            TranspositionDropdown(songKey, fileContent, sharedScreenModel, solfaScreenModel, sharedInteractionSource, false)
        },
        modifier = modifier,
    )
}

/**
 * Shows the current key as a button; its dropdown offers one action that moves the song to C or
 * restores the original key, writing the result to sharedScreenModel.
 */
@Composable
fun TranspositionDropdown(
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    sharedInteractionSource: MutableInteractionSource,
    isLandscapeMode: Boolean,
) {
    // appliedInterval is read from the shared model as Compose state, so this composable
    // recomposes whenever another screen changes the interval.
    val appliedInterval by sharedScreenModel.transpositionInterval.collectAsState()
    // These remember calls have no keys, so the values survive a change of songKey and reset only
    // when the composable leaves the composition.
    var displayInterval by remember { mutableStateOf(0) }
    var tempInterval by remember { mutableStateOf(0) }
    var transposedFromKey by remember { mutableStateOf<String?>(null) }
    var isEyeVisible by remember { mutableStateOf(false) }
    // A non-null transposedFromKey is the sole sign that the C transposition is active; it holds
    // the songKey shown when the user chose it.
    val isTransposedToC = transposedFromKey != null
    val tempUiKey = transposedFromKey ?: songKey
    val buttonText = if (isTransposedToC) "Tonalité d'origine" else "Transposer en Do"

    Box {
        // It shares the top bar's interaction source, so presses here are emitted into the same
        // source as the search field's interactions.
        TextButton(
            onClick = { isEyeVisible = true },
            interactionSource = sharedInteractionSource,
        ) {
            Text(songKey)
        }
        // Dismissing without choosing resets tempInterval to the model's interval, and
        // displayInterval as well unless the song is currently transposed to C.
        DropdownMenu(
            expanded = isEyeVisible,
            onDismissRequest = {
                tempInterval = appliedInterval
                if (!isTransposedToC) {
                    displayInterval = appliedInterval
                }
                isEyeVisible = false
            },
        ) {
            Column {
                // Both branches end the same way, stopping MIDI and seeking to 0, then close the
                // menu, so after either choice playback is halted at position 0.
                OutlinedButton(
                    // Switches between the transposition to C and the original key
                    onClick = {
                        if (isTransposedToC) {
                            // Restoring the original key clears the local flag and writes 0 both
                            // as the transposition interval and through setTranspToC.
                            transposedFromKey = null
                            displayInterval = 0
                            tempInterval = 0
                            sharedScreenModel.setTranspositionInterval(0)
                            sharedScreenModel.setTranspToC(0)
                            sharedScreenModel.stopMidi()
                            sharedScreenModel.seekTo(0f)
                        } else {
                            // Here transposedFromKey is null, so tempUiKey equals songKey. An
                            // unrecognised key yields 0, so the button then sets an interval of 0
                            // but still flips to its restore label.
                            val intervalFromUiToC = getIntervalToC(tempUiKey)
                            transposedFromKey = songKey
                            sharedScreenModel.setTranspositionInterval(intervalFromUiToC)
                            sharedScreenModel.setTranspToC(intervalFromUiToC)
                            sharedScreenModel.stopMidi()
                            sharedScreenModel.seekTo(0f)
                        }
                        isEyeVisible = false
                    },
                ) {
                    Text(
                        buttonText,
                        fontSize = if (isLandscapeMode) 10.sp else 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Drawer with fixed category entries whose labels show song counts. Each tap hands onSongClick a
 * Song built from constant strings, not one taken from songs.
 */
@Composable
fun AppDrawer(
    modifier: Modifier = Modifier,
    isLandscape: Boolean,
    songs: List<Song>,
    onSongClick: (Song) -> Unit,
    onRescan: () -> Unit,
    onShowInfo: (String) -> Unit,
    currentLanguage: String,
    onLanguageChange: (String) -> Unit,
    onConvertAllPdfs: () -> Unit,
    onCopyAllSolf: () -> Unit,
    onCopyAllLet: () -> Unit
) {
    // Computed once per composition and used both to decide whether to show the unclassified entry
    // and in its label; the other category counts scan songs again inside their labels.
    val unknownSongsCount = songs.count { it.cat == "unknown" }
    ModalDrawerSheet(modifier = modifier) {
        // The landscape column matches the portrait one below entry for entry, differing only in
        // its 10.sp labels, so any change to an entry must be made in both.
        if (isLandscape) Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            Text(
                "DEUS HAVERY !",
                style = typography.titleLarge,
                modifier = Modifier.padding(16.dp).align(Alignment.CenterHorizontally),
            )
            // The "all" entry counts every song in the list, whatever its cat value.
            NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Tous les chants (${songs.size})", fontSize = 10.sp) },
                selected = false,
                onClick = { onSongClick(Song("all", "Tous les chants", "")) },
            )
            NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Misa Malagasy (${songs.count { it.cat == "malagasy" }})", fontSize = 10.sp) },
                selected = false,
                onClick = { onSongClick(Song("mg", "Misa Malagasy", "assets/songs/Messe Malagasy/")) },
            )
            NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Chants liturgiques (${songs.count { it.cat == "liturgy" }})", fontSize = 10.sp) },
                selected = false,
                onClick = { onSongClick(Song("liturgy", "Chants liturgiques", "assets/songs/Mass Songs Salut/")) },
            )
            // The unclassified entry is left out when no song has cat "unknown".
            if (unknownSongsCount > 0) NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Non classifiés ($unknownSongsCount)", fontSize = 10.sp) },
                selected = false,
                onClick = { onSongClick(Song("unknown", "Non classifiés", "assets/songs/unknown/")) },
            )
        }
        else Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
        ) {
            Text(
                "DEUS HAVERY !",
                style = typography.titleLarge,
                modifier = Modifier.padding(16.dp).align(Alignment.CenterHorizontally),
            )
            // In portrait the labels keep the default text size; the entries and their Song values
            // are the same as in landscape.
            NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Tous les chants (${songs.size})") },
                selected = false,
                onClick = { onSongClick(Song("all", "Tous les chants", "")) },
            )
            NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Misa Malagasy (${songs.count { it.cat == "malagasy" }})") },
                selected = false,
                onClick = { onSongClick(Song("mg", "Misa Malagasy", "assets/songs/Messe Malagasy/")) },
            )
            NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Chants liturgiques (${songs.count { it.cat == "liturgy" }})") },
                selected = false,
                onClick = { onSongClick(Song("liturgy", "Chants liturgiques", "assets/songs/Mass Songs Salut/")) },
            )
            if (unknownSongsCount > 0) NavigationDrawerItem(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                label = { Text("Non classifiés ($unknownSongsCount)") },
                selected = false,
                onClick = { onSongClick(Song("unknown", "Non classifiés", "assets/songs/unknown/")) },
            )
        }
    }
}

// Semitone offset of the given key from C, 0 when the key is not recognised
private fun getIntervalToC(key: String): Int {
    // Normalises the name step by step. For example, "F♯m (x)" becomes "F#m (x)", then "F#m " once
    // the parenthesised part is removed, then "F " after °, ♭, m, M, # and b are stripped, and
    // finally "F" after trim. Because the accidental marks are stripped, "F#" and "F" both reduce
    // to "F"; the accidental after the note letter is read separately as a semitone up or down.
    val k = key.replace("♯", "#")  .replace("\\(.*?\\)".toRegex(), "")  .replace("[°♭mM#b]".toRegex(), "")  .trim()
    val acc = key.replace("\\(.*?\\)".toRegex(), "").trim().drop(1).let {
        when {
            it.contains('#') || it.contains('♯') -> 1
            it.contains('♭') || it.contains('b') -> -1
            else -> 0
        }
    }
    // Uppercasing makes the lookup ignore case, so "f" and "F" find the same entry in SEMITONES.
    val idx = SEMITONES.indexOf(k.uppercase())
    // The returned offset is the position of the cleaned name in SEMITONES shifted by the
    // accidental, with 0 when the name is not found.
    return if (idx >= 0) (idx + acc).mod(SEMITONES.size) else 0
}
