/*
 * Builds three private pieces of a search drawer: a card listing filtered songs, a numeric
 * keyboard that animates in and out, and a panel holding the solfa keyboard. None of them keeps
 * state of its own. Text, flags, models and callbacks all come from the caller. A click in the
 * results list is sent back as a scroll action launched on the caller's coroutine scope. The
 * numeric keyboard sends its measured height back in dp through a callback.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Fills the available height with a rounded, elevated card around SearchResultsList. The current
 * query text is passed twice, as the selected item and as the search query, and the playing MIDI
 * file is passed alongside it.
 */
@Composable
private fun SearchOverlayCard(
    isSearchActive: Boolean,
    textInput: TextFieldValue,
    filteredSongs: List<DrawerItem>,
    favoritePaths: Set<DrawerItem>,
    lastPlaylistPaths: Set<String>,
    keyboardHeightDp: Dp,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isNumericKeyboard: Boolean,
    isCustomKeyboardVisible: Boolean,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    midiFile: String,
    scope: CoroutineScope,
    onScrollAction: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxHeight(), // Prend toute la hauteur disponible (celle de la liste)
        shape = RoundedCornerShape(12.dp),
        elevation = CardDefaults.cardElevation(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column {
            // The 50 dp bottom padding keeps the lowest strip of the card free of list rows.
            SearchResultsList(
                // LazyList a besoin de connaître son conteneur (la Card entière)
                modifier = Modifier.fillMaxSize().padding(bottom = 50.dp),


                searchResults = filteredSongs,
                favorites = favoritePaths,
                selectedItem = textInput.text, // On compare avec la recherche active
                currentMidiFile = midiFile,    // On compare avec la musique en cours
                lastPlaylistPaths = lastPlaylistPaths,

                onClick = {
                    scope.launch {
                        // The click does not call the action directly. It launches a coroutine on
                        // the caller's scope, so the action runs inside that scope's lifetime
                        // rather than in the click itself.
                        onScrollAction()
                    }
                },

                searchQuery = textInput.text,

                // Navigation via State
                sharedScreenModel = sharedScreenModel,
            )
        }
    }
}


/**
 * The keyboard appears only when all four flags are true. For example, an active search on Android
 * with the custom keyboard requested still shows nothing if isNumericKeyboard is false.
 */
@Composable
private fun CustomKeyboardSection(
    isSearchActive: Boolean,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean = false,
    isCustomKeyboardVisible: Boolean,
    isNumericKeyboard: Boolean,
    textInput: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    isFullScreenEnabled: Boolean,
    density: Density,
    onKeyboardHeightMeasured: (Dp) -> Unit,
    onHideKeyboard: () -> Unit,
    onToggleKeyboard: () -> Unit,
    modifier: Modifier = Modifier
) {
    // On affiche le clavier SEULEMENT si on est en mode recherche sur Android ET si demandé
    val showKeyboard = isSearchActive && isAndroid && isCustomKeyboardVisible && isNumericKeyboard

    // Both offsets equal the content's full height. Entering, the keyboard slides up from one full
    // height below its resting place while fading in; exiting reverses this.
    AnimatedVisibility(
        visible = showKeyboard,

        modifier = modifier,

        enter = slideInVertically(
            initialOffsetY = { fullHeight -> (fullHeight) }
        ) + fadeIn(),

        exit = slideOutVertically(
            targetOffsetY = { fullHeight -> (fullHeight) }
        ) + fadeOut(),

        ) {

        // Reports the measured keyboard height to the caller
        Box(
            modifier = Modifier
                .onSizeChanged { size ->
                    with(density) {
                        // Converts pixels to dp with the density passed in, not LocalDensity. The
                        // height is reported on first layout and again whenever the size changes.
                        onKeyboardHeightMeasured(size.height.toDp())
                    }
                }
        ) {
            // The keyboard's toggle callback is wired to onHideKeyboard, so pressing it here can
            // only hide the keyboard.
            NumericKeyboard(


                textInput = textInput,
                onTextChanged = onTextChanged,
                sharedScreenModel = sharedScreenModel,

                onToggleKeyboard = onHideKeyboard,
                solfaScreenModel = solfaScreenModel,
                isFullScreenEnabled = isFullScreenEnabled,
            )
        }
    }
}

/**
 * Fills the available space, anchors its content top-start and shows the vertical solfa keyboard.
 * The letter case and last letter are read from solfaKeyboardState, and the ISO system is fixed to
 * true.
 */
@Composable
private fun SolfaKeyboardSection(
    solfaKeyboardState: SolfaKeyboardState,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isEditMode: Boolean
) {
    val density = LocalDensity.current

    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

        Box() {
            Box(
                modifier = Modifier
                    .onSizeChanged { size ->
                        with(density) {
                        }
                    }

            ) {

                // isEditMode is wrapped in a lambda, so the callee reads the value at the moment
                // it calls it rather than receiving a copy.
                SolfaKeyboardVertTabMode(

                    letterCase = solfaKeyboardState.letterCase,
                    lastLetter = solfaKeyboardState.lastLetter,
                    isIsoSystem = true,
                    isEditMode = { isEditMode }
                )


            }
        }


    }
}
