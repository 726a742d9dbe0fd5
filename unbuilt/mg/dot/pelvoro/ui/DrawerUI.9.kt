/*
 * Gathers the callbacks behind the drawer screen's search bar, keyboards, floating action menu and
 * share menu into private helpers. Each helper flips shared Compose state and hands work to
 * SharedScreenModel or a coroutine. The keyboard helpers share isCustomKeyboardVisible,
 * isNumericKeyboard and a scroll guard flag guarded by a token counter. MainScreenTopBar reads
 * that flag in one of the callbacks it gives MainTopBar and keeps the system keyboard hidden while
 * the flag is set. Searching, loading a song and exporting go through SharedScreenModel, and the
 * song text comes from SolfaScreenModel.content.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

// Top bar of the drawer screen; hidden in Android landscape unless a search is active.
@Composable
private fun MainScreenTopBar(
    isAndroidLandscape: Boolean,
    topAppBarHeight: Dp,
    isLandscape: Boolean,
    sharedScreenModel: SharedScreenModel,
    isAndroid: Boolean,
    toggleNumericKeyboard: () -> Unit,
    scope: CoroutineScope,
    keyboardController: SoftwareKeyboardController?,
    songTitle: String,
    scrollState: ScrollState,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    drawerState: DrawerState,
    isQrVisible: Boolean,
    songKey: String,
    fileContent: String,
    solfaScreenModel: SolfaScreenModel,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    isScrollKeyboardGuard: MutableState<Boolean>,
) {
    // In Android landscape the bar is composed only while a search is active; in every other case
    // it is always composed.
    if (!isAndroidLandscape || isSearchActive.value) {
        MainTopBar(
            Modifier.height(topAppBarHeight),
            isSearchActive.value,
            isLandscape,
            textInput.value,
            remember(sharedScreenModel) {
                { newValue: TextFieldValue ->
                    textInput.value = newValue
                    // The field state and the model's search text receive the same text, so they
                    // stay in step.
                    sharedScreenModel.updateSearchTxt(newValue.text)
                }
            },
            isAndroid,
            isNumericKeyboard.value,
            toggleNumericKeyboard,
            remember(sharedScreenModel) {
                {
                    // Clearing resets both the field and the model to empty text with the cursor
                    // at 0.
                    textInput.value = TextFieldValue("", TextRange.Zero)
                    sharedScreenModel.updateSearchTxt("")
                }
            },
            remember {
                { isCustomKeyboardVisible.value = true }
            },
            remember(scope, keyboardController) {
                {
                    // Keep the system keyboard down while the scroll guard is armed
                    if (isScrollKeyboardGuard.value) {
                        // This hides the keyboard only while the guard is set; once the latest
                        // hide coroutine clears the guard, the callback does nothing.
                        scope.launch { keyboardController?.hide() }
                    }
                }
            },
            songTitle,
            scrollState,
            focusRequester,
            sharedInteractionSource,
            remember(scope, drawerState) {
                {
                    // drawerState.open() is a suspending call, so it has to be launched in scope.
                    scope.launch { drawerState.open() }
                }
            },
            isQrVisible,
            isAndroidLandscape,
            songKey,
            fileContent,
            sharedScreenModel,
            solfaScreenModel,
        )
    }
}

// Search button of the floating action menu.
private fun openSearchFromFab(
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
    isExpanded: State<Boolean>,
) {
    sharedScreenModel.showSearchMenu(true)
    isCustomKeyboardVisible.value = true
    scope.launch { focusRequester.requestFocus() }
    // setExpandedFAB receives the negation of the current expanded state, so a menu that was open
    // is closed.
    sharedScreenModel.setExpandedFAB(!isExpanded.value)
}

// Export entry of the share menu.
private fun exportSong(
    scope: CoroutineScope,
    isShareExpanded: MutableState<Boolean>,
    songTitle: String,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
) {
    // The share menu is collapsed at once. The export runs in a coroutine and reads
    // solfaScreenModel.content only when that coroutine runs.
    isShareExpanded.value = false
    scope.launch {
        sharedScreenModel.exportToAndroid(songTitle, solfaScreenModel.content)
    }
}

// Loads another song from the floating action menu and forces a refresh.
private fun loadSongFromFab(
    sharedScreenModel: SharedScreenModel,
    midiFile: String,
    isExpanded: State<Boolean>,
    refreshTrigger: MutableState<Int>,
) {
    sharedScreenModel.setExpandedFAB(!isExpanded.value)
    // The counter changes on every call, even when the same midiFile is loaded again, so readers
    // of refreshTrigger always see a new value.
    refreshTrigger.value = refreshTrigger.value + 1
    sharedScreenModel.loadNewSong(midiFile)
}

// Share entry of the share menu.
private fun shareSong(
    scope: CoroutineScope,
    isShareExpanded: MutableState<Boolean>,
    songTitle: String,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
) {
    isShareExpanded.value = false
    scope.launch {
        // This follows the same steps as exportSong, except that exportToAndroid is called with
        // isShare = true.
        sharedScreenModel.exportToAndroid(songTitle, solfaScreenModel.content, isShare = true)
    }
}
