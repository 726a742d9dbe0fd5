/*
 * Drawer screen helpers that switch search on and off, reload a song, start a new solfa, wrap the
 * search and QR overlays for animated visibility and draw the song title vertically. State lives
 * in Compose MutableState holders passed in by the caller and in SharedScreenModel; these
 * functions only read or write those holders and call the models. In the search toggle, the menu
 * is shown and the custom keyboard flag is set before focus is requested.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

// Opens the search menu (showing the custom keyboard and focusing the field) or closes it and clears the query.
private fun onSearchToggleClick(
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester
) {
    // Closing clears both the model query and the local field, so reopening starts empty;
    // TextRange.Zero puts the cursor at the start.
    if (isSearchActive.value) {
        sharedScreenModel.showSearchMenu(false)
        sharedScreenModel.updateSearchTxt("")
        textInput.value = TextFieldValue("", TextRange.Zero)
    } else {
        sharedScreenModel.showSearchMenu(true)
        isCustomKeyboardVisible.value = true
        // Focus is requested in a coroutine on the given scope rather than directly in the click
        // handler.
        scope.launch { focusRequester.requestFocus() }
    }
}

@Composable
private fun SearchToggleIcon(isSearchActive: State<Boolean>) {
    // The icon follows the current state: Close while search is active, Search otherwise.
    val vector = if (isSearchActive.value) {
        Icons.Default.Close
    } else {
        Icons.Default.Search
    }
    Icon(
        vector,
        contentDescription = "Btn search",
        modifier = Modifier.size(30.dp),
        tint = MaterialTheme.colorScheme.onTertiary
    )
}

private fun onRefreshClick(
    sharedScreenModel: SharedScreenModel,
    midiFile: String,
    isExpanded: State<Boolean>,
    refreshTrigger: MutableState<Int>
) {
    // Flips the FAB expansion, then bumps the counter so anything keyed on it sees a new value (3
    // becomes 4) before midiFile is reloaded.
    sharedScreenModel.setExpandedFAB(!isExpanded.value)
    refreshTrigger.value = refreshTrigger.value + 1
    sharedScreenModel.loadNewSong(midiFile)
}

// Slide offset: the content moves by its full height.
private fun fullHeightSpec5(fullHeight: Int): Int {
    return fullHeight
}

/**
 * Same identity mapping as fullHeightSpec5: a full height of 800 gives an offset of 800.
 */
private fun fullHeightSpec6(fullHeight: Int): Int {
    return fullHeight
}

@Composable
private fun AnimatedVisibilityScope.QRCodeOverlay(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    qrData: SharedScreenModel.QRData?
) {
    // A null qrData passes null for both the playlist name and the raw text. The hide callback is
    // remembered against sharedScreenModel, so the same lambda is reused across recompositions
    // until the model changes.
    QRDisplay(
        sharedScreenModel,
        solfaScreenModel.fileRepository,
        qrData?.playlistName,
        qrData?.rawText,
        remember(sharedScreenModel) { { sharedScreenModel.hideQRCode() } }
    )
}

private fun createNewFABClick(
    isAndroid: Boolean,
    createMode: State<Boolean>,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    partMtdata: PartitionMetadata
) {
    // The new solfa is built from the metadata before create mode is flipped.
    solfaScreenModel.newSolfa(partMtdata)
    val newMode = !createMode.value
    sharedScreenModel.toggleCreateMode(newMode)
    // This passes createMode.value as read at this point, not newMode.
    sharedScreenModel.toggleEditorMode(createMode.value)
    // Only non-Android platforms also toggle source mode.
    if (!isAndroid) sharedScreenModel.toggleSourceMode()
}

@Composable
private fun AnimatedVisibilityScope.SearchOverlay(
    lastPlaylistPaths: Set<String>,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope,
    hideSearchKeyboards: () -> Unit,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    filteredSongs: State<List<DrawerItem>>,
    favoritePaths: State<List<DrawerItem>>,
    keyboardHeightDp: MutableState<Dp>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>
) {
    // Each State is read here, which subscribes this overlay to changes in it. The favorites list
    // becomes a set, so duplicate items collapse.
    SearchOverlayCard(
        isSearchActive.value,
        textInput.value,
        filteredSongs.value,
        favoritePaths.value.toSet(),
        lastPlaylistPaths,
        keyboardHeightDp.value,
        isAndroid,
        isAndroidLandscape,
        isNumericKeyboard.value,
        isCustomKeyboardVisible.value,
        sharedScreenModel,
        solfaScreenModel,
        midiFile,
        scope,
        hideSearchKeyboards
    )
}

private fun onTextInputChange(textInput: MutableState<TextFieldValue>, value: TextFieldValue) {
    textInput.value = value
}

private fun onKeyboardHeightChange(keyboardHeightDp: MutableState<Dp>, height: Dp) {
    keyboardHeightDp.value = height
}

// Hides both the custom keyboard and the system keyboard.
private fun hideSearchKeyboards(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    isCustomKeyboardVisible: MutableState<Boolean>
) {
    // The custom keyboard flag is cleared first. clearFocus(true) forces focus off the field, and
    // hide is skipped when there is no keyboard controller.
    isCustomKeyboardVisible.value = false
    focusManager.clearFocus(true)
    keyboardController?.hide()
}

// Song title written vertically, as wide as the available height.
@Composable
private fun BoxWithConstraintsScope.SongTitleBox(songTitle: String) {
    // maxHeight comes from the BoxWithConstraints scope. It becomes the text width because the 90
    // degree rotation turns that width into vertical length: a 600dp tall area gives a 600dp line
    // standing upright. requiredWidth lets the text ignore the narrower width constraint of its
    // parent.
    val screenHeight = maxHeight
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = songTitle,
            modifier = Modifier
                .requiredWidth(screenHeight)
                .graphicsLayer(rotationZ = 90f),
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall
        )
    }
}

/**
 * Identity mapping: the offset equals the full height passed in.
 */
private fun fullHeightSpec8(fullHeight: Int): Int {
    return fullHeight
}

/**
 * Identity mapping like fullHeightSpec8: a height of 500 yields 500.
 */
private fun fullHeightSpec9(fullHeight: Int): Int {
    return fullHeight
}
