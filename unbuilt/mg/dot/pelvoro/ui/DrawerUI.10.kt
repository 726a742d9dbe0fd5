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
