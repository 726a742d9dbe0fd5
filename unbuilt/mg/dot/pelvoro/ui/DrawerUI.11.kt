/*
 * Private helpers for a drawer screen: two composables run inside an AnimatedVisibilityScope and
 * pass the current values of shared State objects into QRDisplay and SearchOverlayCard, while
 * plain functions write those states or toggle the shared model's modes when a partition is picked
 * or keyboards close.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

// QR Code Dialog Overlay
@Composable
private fun AnimatedVisibilityScope.qrCodeOverlay(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    qrData: SharedScreenModel.QRData?,
) {
    // When qrData is null, both the playlist name and the raw text reach QRDisplay as null. The
    // dismiss lambda is remembered per sharedScreenModel, so the same instance is kept across
    // recompositions.
    QRDisplay(
        sharedScreenModel,
        solfaScreenModel.fileRepository,
        qrData?.playlistName,
        qrData?.rawText,
        remember(sharedScreenModel) { { sharedScreenModel.hideQRCode() } },
    )
}

private fun onPartitionPicked(
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    isAndroid: Boolean,
    createMode: State<Boolean>,
    partMtdata: PartitionMetadata,
) {
    // The new solfa is built from the picked metadata before any mode flag changes.
    solfaScreenModel.newSolfa(partMtdata)
    sharedScreenModel.toggleCreateMode(!createMode.value)
    // This reads createMode again after the create toggle, so the value editor mode gets depends
    // on whether that State has already changed.
    sharedScreenModel.toggleEditorMode(createMode.value)
    // Source mode is toggled only off Android.
    if (!isAndroid) {
        sharedScreenModel.toggleSourceMode()
    }
}

// Search overlay shown inside AnimatedVisibility
@Composable
private fun AnimatedVisibilityScope.searchOverlay(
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
    isCustomKeyboardVisible: MutableState<Boolean>,
) {
    // The current values are read here, so each recomposition passes fresh snapshots to the card.
    // Favorites become a set, which drops duplicate items.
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
        hideSearchKeyboards,
    )
}

private fun onTextInputChange(textInput: MutableState<TextFieldValue>, value: TextFieldValue) {
    textInput.value = value
}

private fun onKeyboardHeightChange(keyboardHeightDp: MutableState<Dp>, height: Dp) {
    keyboardHeightDp.value = height
}

// ── Focus / pointer helpers ──────────────────────────────────
private fun closeKeyboards(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    isCustomKeyboardVisible: MutableState<Boolean>,
) {
    // The custom keyboard is hidden first. Focus is then force-cleared, and the system keyboard is
    // hidden only when a controller exists.
    isCustomKeyboardVisible.value = false
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}
