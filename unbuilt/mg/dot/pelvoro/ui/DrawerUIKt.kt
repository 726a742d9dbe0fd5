/*
 * Lays out the main screen body in one of two arrangements: on an Android device in landscape, a
 * Row with a coloured left rail of controls, a central content area and a right rail that shows
 * the song title; otherwise a single Column holding only the content area. Both arrangements stack
 * the same overlays in one Box in the same order (screen content, QR section, new-partition form,
 * search results, custom keyboard, solfa keyboard), so each later child draws above the earlier
 * ones. All state comes in as State or MutableState holders owned by the caller. The code writes
 * back only to textInput, isCustomKeyboardVisible, keyboardHeightDp and refreshTrigger, and sends
 * every mode change (search, edit, create, visibility, playback) through SharedScreenModel.
 * searchFieldAction is the toggle behind the landscape search button.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuOpen
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Reads the .value of its State parameters while composing, so any change to them recomposes this
 * body. paddingValues is applied once, to the outer Row or Column, which is why content is later
 * handed zero padding.
 */
@Composable
private fun drawerScreenContent(

    isAndroidLandscape: Boolean,

    leftCutoutWidth: Dp,

    rightNavBarWidth: Dp,

    isFullScreenEnabled: State<Boolean>,

    scope: CoroutineScope,

    drawerState: DrawerState,

    songKey: String,

    fileContent: String,

    sharedScreenModel: SharedScreenModel,

    solfaScreenModel: SolfaScreenModel,

    sharedInteractionSource: MutableInteractionSource,

    isSearchActive: State<Boolean>,

    isExpanded: State<Boolean>,

    textInput: MutableState<TextFieldValue>,

    isCustomKeyboardVisible: MutableState<Boolean>,

    focusRequester: FocusRequester,

    isEditMode: State<Boolean>,

    midiFile: String,

    refreshTrigger: MutableState<Int>,

    content: @Composable (PaddingValues) -> Unit,

    isQrVisible: Boolean,

    createMode: State<Boolean>,

    isAndroid: Boolean,

    totalScreenWidth: Dp,

    density: androidx.compose.ui.unit.Density,

    focusManager: androidx.compose.ui.focus.FocusManager,

    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,

    toggleNumericKeyboard: () -> Unit,

    solfaKeyboardState: SolfaKeyboardState,

    qrData: SharedScreenModel.QRData,

    searchOverlayBottomPadding: State<Dp>,

    lastPlaylistPaths: Set<String>,

    hideSearchKeyboards: () -> Unit,

    filteredSongs: State<List<String>>,

    favoritePaths: State<Set<String>>,

    keyboardHeightDp: MutableState<Dp>,

    isNumericKeyboard: MutableState<Boolean>,

    songTitle: String,

    totalScreenHeight: Dp,

    paddingValues: PaddingValues,

) {

    // The landscape branch is used only when isAndroidLandscape is true; every other case,
    // including any non-Android platform, takes the Column branch below.
    if (isAndroidLandscape) {

        // Floor for the left rail width, so the rail stays tappable when there is no cutout: a 0dp
        // cutout gives a 48dp rail, a 60dp cutout gives 60dp.
        val MIN_BUTTON_WIDTH = 48.dp

        Row(

            modifier = Modifier

                .fillMaxSize()

                .padding(paddingValues),

            horizontalArrangement = Arrangement.Start,

            verticalAlignment = Alignment.Top

        ) {


            // Left control rail. Its top padding is dropped in full-screen mode, and SpaceBetween
            // together with the weighted Spacer below sends the menu and transposition controls to
            // the top and the search and play buttons to the bottom.
            Column(

                modifier = Modifier

                    .fillMaxHeight()

                    .width(
                        maxOf(
                            leftCutoutWidth,

                            MIN_BUTTON_WIDTH
                        ),
                    )

                    .background(MaterialTheme.colorScheme.primary)

                    .padding(

                        top = if (isFullScreenEnabled.value) 0.dp else 20.dp,

                        bottom = 20.dp

                    ),

                verticalArrangement = Arrangement.SpaceBetween,

                horizontalAlignment = Alignment.CenterHorizontally,

            ) {

                // DrawerState.open is a suspend function, so it is launched in the caller's scope
                // instead of being called directly from the click handler.
                IconButton(
                    onClick = { scope.launch { drawerState.open() } },
                    modifier = Modifier.size(50.dp),
                    content = { Icon(imageVector = Icons.Default.Menu, contentDescription = null, modifier = Modifier.size(24.dp)) }
                )

                Spacer(modifier = Modifier.height(10.dp))

                // The same transposition control as elsewhere, laid out for the narrow rail
                // through isLandscape = true.
                TranspositionDropdown(

                    songKey = songKey,
                    fileContent = fileContent,
                    sharedScreenModel = sharedScreenModel,
                    solfaScreenModel = solfaScreenModel,
                    sharedInteractionSource = sharedInteractionSource,

                    isLandscape = true

                )

                // Takes all leftover rail height, pushing the search button and FAB down to the
                // bottom edge.
                Spacer(modifier = Modifier.weight(1f))

                // The icon switches to Close while search is active. Both opening and closing go
                // through searchFieldAction, which also resets the other modes.
                IconButton(
                    onClick = {
                        searchFieldAction(
                            sharedScreenModel,
                            scope,
                            isSearchActive,
                            textInput,
                            isCustomKeyboardVisible,
                            focusRequester
                        )
                    },

                    modifier = Modifier

                        .size(50.dp)

                        .background(

                            MaterialTheme.colorScheme.tertiary,

                            CircleShape

                        ),
                    content = {
                        Icon(
                            imageVector = if (isSearchActive.value) Icons.Default.Close else Icons.Default.Search,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onTertiary
                        )
                    }
                )

                // The FAB is not composed at all in edit mode; the 20dp gap above it goes with it.
                if (!isEditMode.value) {

                    Spacer(modifier = Modifier.height(20.dp))

                    // On click, any loaded MIDI file is first stopped and cleared. prepareNextSong
                    // then runs only when the section is being opened. toggleVisiblity receives
                    // isExpanded as it was at click time, before any change caused by this
                    // handler.
                    MyFAB(

                        onClickEvent = {

                            if (midiFile.isNotEmpty()) {

                                sharedScreenModel.togglePlaying(false)

                                sharedScreenModel.updateMidiFile("")

                                // Bumping this counter changes a State value even when nothing
                                // else did, so anything reading refreshTrigger recomposes or
                                // re-runs after the MIDI file is cleared.
                                refreshTrigger.value++

                            }

                            if (!isExpanded.value) {

                                sharedScreenModel.prepareNextSong()

                            }

                            sharedScreenModel.toggleVisiblity(isExpanded.value)

                        },

                        fabIcon = if (isExpanded.value) Icons.Filled.Close else Icons.AutoMirrored.Default.MenuOpen,

                        size = 50.dp,

                        isHorizontal = true,

                    )

                }

            }

            // The centre column takes all width left between the two rails because of weight(1f).
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // Box stacking order matters: children composed later are drawn over earlier ones,
                // so the keyboards end up above the search results, which sit above the screen
                // content.
                Box(

                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {

                    // Zero padding here because the outer Row already consumed paddingValues;
                    // passing it again would inset the content twice.
                    content(PaddingValues(0.dp))


                    // initialOffsetY = -it starts the QR section one full height above its place,
                    // so it slides down from the top edge and leaves upward the same way.
                    AnimatedVisibility(
                        visible = isQrVisible,
                        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                    ) {

                        ExpandedSection(
                            sharedScreenModel, solfaScreenModel,
                            qrData
                        )

                    }

                    // The first lambda confirms with the value NewPartition passes in: it creates
                    // the empty partition and leaves create mode, and on Android it also leaves
                    // edit mode and prepares the next song. The second lambda only cancels create
                    // mode.
                    if (createMode.value) {

                        NewPartition({

                            solfaScreenModel.CreateEmptyPartition(it)

                            sharedScreenModel.toggleCreateMode(false)

                            if (isAndroid) {

                                sharedScreenModel.toggleEditMode(false)

                                sharedScreenModel.prepareNextSong()

                            }

                        }, {

                            sharedScreenModel.toggleCreateMode(false)

                        }, isAndroid)

                    }

                    // Results show only while search is active and the field has at least one
                    // character, so turning search on with an empty field shows no panel until
                    // typing starts. The panel's bottom padding follows
                    // searchOverlayBottomPadding, so its height shrinks as that value grows.
                    val searchVisible = isSearchActive.value && textInput.value.text.length > 0
                    AnimatedVisibility(
                        visible = searchVisible,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth(0.85f)
                            .fillMaxHeight()
                            .padding(top = 8.dp)
                            .padding(bottom = searchOverlayBottomPadding.value),
                        enter = fadeIn() + expandVertically(),
                        exit = fadeOut() + shrinkVertically()
                    ) {
                        // The panel can hide the custom keyboard through onHideNumericKeyboard,
                        // which only clears isCustomKeyboardVisible.
                        SearchSection(lastPlaylistPaths, isAndroid, isAndroidLandscape, sharedScreenModel, solfaScreenModel, midiFile, scope, { hideSearchKeyboards() }, isSearchActive, textInput, filteredSongs, favoritePaths, keyboardHeightDp, isNumericKeyboard, onHideNumericKeyboard = { isCustomKeyboardVisible.value = false })
                    }

                    // Edits come back as a new TextFieldValue and replace textInput. The keyboard
                    // reports its measured height into keyboardHeightDp. In landscape it is pinned
                    // bottom-end at 40% of the screen width; for example, an 800dp screen gives a
                    // 320dp keyboard.
                    CustomKeyboardSection(

                        isSearchActive.value,
                        isAndroid, isAndroidLandscape, isCustomKeyboardVisible.value, isNumericKeyboard.value,
                        textInput.value, { updated -> textInput.value = updated }, sharedScreenModel, solfaScreenModel,
                        isFullScreenEnabled.value, density,
                        { keyboardHeightDp.value = it },
                        {
                            // Dismissal clears focus, hides the system keyboard if a controller
                            // exists, then hides the custom keyboard, so neither input method
                            // stays up.
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            isCustomKeyboardVisible.value = false
                        },
                        toggleNumericKeyboard,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .width(totalScreenWidth * 0.4f)
                            .padding(bottom = 15.dp)

                    )

                    // Composed last in the Box, so the solfa keyboard draws above every other
                    // overlay.
                    SolfaKeyboardSection(solfaKeyboardState, isAndroid, isAndroidLandscape, isEditMode.value)


                }

            }

            // Right rail, at least 36dp wide. BoxWithConstraints exposes the rail's pixel
            // constraints that the title-fitting effect below needs.
            BoxWithConstraints(

                modifier = Modifier

                    .fillMaxHeight()

                    .width(
                        maxOf(
                            rightNavBarWidth,

                            36.dp
                        ),
                    )

                    .background(MaterialTheme.colorScheme.primary)

                    .padding(vertical = 25.dp),

                contentAlignment = Alignment.Center

            ) {

                // Scale and the last measured text size are remembered across recompositions; the
                // text reports its size after layout, and the effect turns that size into a new
                // scale.
                var scale by remember { mutableFloatStateOf(1f) }
                var textWidth by remember { mutableIntStateOf(0) }
                var textHeight by remember { mutableIntStateOf(0) }

                // Re-runs whenever the measured text size or the rail constraints change. Scale is
                // the smallest of the width ratio, the height ratio (each against 90% of the
                // available space) and 1, so the title can shrink but never grow past 10sp.
                // Example: maxHeight 500px and textHeight 1000px give 450/1000 = 0.45; if the
                // width ratio is larger, the font becomes 4.5sp.
                LaunchedEffect(textWidth, textHeight, constraints.maxWidth, constraints.maxHeight) {
                    val currentTextLength = songTitle.length
                    // A title of zero or one character, or a text that has not yet been measured
                    // (size 0), resets the scale to 1 instead of dividing by zero.
                    if (currentTextLength > 1 && textWidth > 0 && textHeight > 0) {
                        val availableWidth = constraints.maxWidth * (1 - 0.10f)
                        val availableHeight = constraints.maxHeight * (1 - 0.10f)
                        // Width follows fontSize, so it is taken back to its size at scale 1;
                        // height follows the fixed line height and is used as measured.
                        scale = minOf(availableWidth * scale / textWidth, availableHeight / textHeight, 1f)
                    } else {
                        scale = 1f
                    }
                }

                // Each space becomes a line break, so the title stacks one word per line down the
                // narrow rail. Line height stays fixed at 12sp while only fontSize scales, and
                // maxLines = 200 keeps long titles from being cut off.
                Text(
                    text = songTitle.replace(" ", "\n"),
                    lineHeight = (10.sp.value + 2).sp,
                    style = MaterialTheme.typography.titleMedium + TextStyle(
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Start
                    ),
                    fontSize = 10.sp * scale,
                    maxLines = 200,
                    modifier = Modifier.onGloballyPositioned { layoutCoordinates ->
                        textWidth = layoutCoordinates.size.width
                        // Pixel size from layout, in the same units as constraints, so the ratios
                        // in the effect need no density conversion.
                        textHeight = layoutCoordinates.size.height
                    }
                )

            }

        }

    } else {

        // Non-landscape layout: no rails, so no menu, transposition, title or FAB here. Search is
        // reached through HoverSearchButton instead.
        Column(

            modifier = Modifier

                .fillMaxSize()

                .padding(paddingValues),

            verticalArrangement = Arrangement.Top,

            horizontalAlignment = Alignment.Start

        ) {

            Box(

                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {

                // Zero padding for the same reason as in landscape: the Column already applied
                // paddingValues.
                content(PaddingValues(0.dp))


                AnimatedVisibility(
                    visible = isQrVisible,
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {

                    ExpandedSection(
                        sharedScreenModel, solfaScreenModel,
                        qrData
                    )

                }

                // Same confirm and cancel handling as in the landscape branch.
                if (createMode.value) {

                    NewPartition({

                        solfaScreenModel.CreateEmptyPartition(it)

                        sharedScreenModel.toggleCreateMode(false)

                        if (isAndroid) {

                            sharedScreenModel.toggleEditMode(false)

                            sharedScreenModel.prepareNextSong()

                        }

                    }, {

                        sharedScreenModel.toggleCreateMode(false)

                    }, isAndroid)

                }

                // Same visibility rule as in landscape: search must be active and the text must
                // not be empty.
                val searchVisible = isSearchActive.value && textInput.value.text.length > 0
                AnimatedVisibility(
                    visible = searchVisible,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth(0.85f)
                        .fillMaxHeight()
                        .padding(top = 8.dp)
                        .padding(bottom = searchOverlayBottomPadding.value),
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    SearchSection(lastPlaylistPaths, isAndroid, isAndroidLandscape, sharedScreenModel, solfaScreenModel, midiFile, scope, { hideSearchKeyboards() }, isSearchActive, textInput, filteredSongs, favoritePaths, keyboardHeightDp, isNumericKeyboard, onHideNumericKeyboard = { isCustomKeyboardVisible.value = false })
                }

                // Floating search control pinned top-end. It receives the mode flags as plain
                // values so it can decide for itself when to show, and it can raise the custom
                // keyboard through onShowKeyboard.
                HoverSearchButton(

                    isEditMode = isEditMode.value,
                    isQrVisible = isQrVisible,
                    createMode = createMode.value,
                    isExpanded = isExpanded.value,
                    isSearchActive = isSearchActive.value,
                    textInputValue = textInput.value,

                    sharedScreenModel = sharedScreenModel,

                    focusRequester = focusRequester,

                    scope = scope,

                    onShowKeyboard = { isCustomKeyboardVisible.value = true },

                    modifier = Modifier.align(Alignment.TopEnd)

                )

                // Here the keyboard is sized by height, not width: 35% of the screen height, so an
                // 800dp-tall screen gives 280dp.
                CustomKeyboardSection(

                    isSearchActive.value,
                    isAndroid, isAndroidLandscape, isCustomKeyboardVisible.value, isNumericKeyboard.value,
                    textInput.value, { updated -> textInput.value = updated }, sharedScreenModel, solfaScreenModel,
                    isFullScreenEnabled.value, density,
                    { keyboardHeightDp.value = it },
                    {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        isCustomKeyboardVisible.value = false
                    },
                    toggleNumericKeyboard,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .height(totalScreenHeight * 0.35f)
                        .padding(bottom = 5.dp)

                )

                // Drawn last, so it overlays everything else in the Box.
                SolfaKeyboardSection(solfaKeyboardState, isAndroid, isAndroidLandscape, isEditMode.value)

            }

        }

    }

}

/**
 * Toggles search mode. It first collapses the expanded section, then launches a coroutine that
 * leaves edit and create mode, prepares the next song and measures scroll time. The search toggle
 * that follows does not wait for that coroutine.
 */
private fun searchFieldAction(
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope,
    isSearchActive: State<Boolean>,
    textInput: MutableState<TextFieldValue>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {

    sharedScreenModel.toggleVisiblity(false)

    scope.launch {

        sharedScreenModel.toggleEditMode(false)

        sharedScreenModel.toggleCreateMode(false)

        sharedScreenModel.prepareNextSong()

        sharedScreenModel.audioState.measureScrollTime()

    }

    // The search state is owned by the model; compute the new value before it is applied
    val activate = !isSearchActive.value

    sharedScreenModel.toggleSearch(activate)

    // On activation the search field gets focus and the custom keyboard is hidden, so the field
    // starts on the default input.
    if (activate) {

        focusRequester.requestFocus()

        isCustomKeyboardVisible.value = false

    } else {

        // On deactivation the query is cleared, so the next activation starts empty with no
        // results panel. The write is skipped when the text is already empty, which avoids a
        // needless state change.
        if (textInput.value.text.isNotEmpty()) textInput.value = textInput.value.copy(text = "")

    }

}
