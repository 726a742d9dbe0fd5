/*
 * Builds the app's main top bar as a private composable that owns no state: the caller passes in
 * the search text, keyboard mode, focus, scroll and screen models, and the bar hands each of them
 * to one of three helper composables for its title, navigation and action slots. Callbacks flow
 * back up unchanged, so any edit to the search field or tap on the drawer or action buttons is
 * handled by the caller. Only orientation changes the layout here, through the window insets, and
 * the colors come from the theme's primary scheme.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel

// Top app bar: the title slot holds the search field or the song title, the
// navigation slot the drawer button and the actions slot the song actions.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainTopBar(
    modifier: Modifier,
    isSearchActive: Boolean,
    isLandscape:Boolean,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    isAndroid: Boolean,
    isNumericKeyboard: Boolean,
    onToggleNumericKeyboard: () -> Unit,
    onClearSearch: () -> Unit,
    onEnableNumericClick: () -> Unit,
    onFieldFocused: () -> Unit = {},
    songTitle: String,
    scrollState: ScrollState,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    onOpenDrawer: () -> Unit,
    isQrVisible:Boolean,
    isAndroidLandscape:Boolean,
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel
) {


    // The same sharedInteractionSource object goes to both the title and the actions, so presses
    // in either slot are reported to one source. The actions lambda also passes its own RowScope
    // as the last, unnamed argument so the helper can lay out its items in the bar's row.
    TopAppBar(
        modifier = modifier,
        title = {  mainTopBarTitle(isSearchActive = isSearchActive, scrollState = scrollState, isAndroid = isAndroid, isNumericKeyboard = isNumericKeyboard, focusRequester = focusRequester, onFieldFocused = onFieldFocused, textInput = textInput, onTextChanged = onTextChanged, onEnableNumericClick = onEnableNumericClick, sharedInteractionSource = sharedInteractionSource, onToggleNumericKeyboard = onToggleNumericKeyboard, onClearSearch = onClearSearch, songTitle = songTitle) },
navigationIcon = {  mainTopBarNavigationIcon(isQrVisible = isQrVisible, isAndroidLandscape = isAndroidLandscape, onOpenDrawer = onOpenDrawer) },
        actions = {  mainTopBarActions(songKey = songKey, fileContent = fileContent, sharedScreenModel = sharedScreenModel, solfaScreenModel = solfaScreenModel, sharedInteractionSource = sharedInteractionSource, this) },
        windowInsets = if (!isLandscape) {
            // In portrait the bar is padded only by the safe-drawing insets on the top and sides,
            // which keeps its content clear of the status bar and cutouts while leaving the bottom
            // edge unpadded.
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        } else {
            // In landscape every inset is zero, so the bar gets no system padding at all.
            WindowInsets(0, 0, 0, 0)
        },
        colors = TopAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
            navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
            scrolledContainerColor = MaterialTheme.colorScheme.onPrimary
        )

    )

}
