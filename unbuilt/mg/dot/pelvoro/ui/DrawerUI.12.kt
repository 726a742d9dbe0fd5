/*
 * Lays out the song screen that sits inside the navigation drawer: it reads the saved rotation
 * preference and the box constraints to decide landscape or portrait, and on Android it turns full
 * screen on or off to match. It then builds a Scaffold with a top bar, a floating action button
 * and the main content. All three get the same shared state holders, view models, drawer state and
 * coroutine scope, so a change made in one part shows up in the others. The orientation, bar
 * height and inset widths are recomputed on every recomposition and passed down as plain values.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel
import kotlin.jvm.internal.Ref

/**
 * Extension on BoxWithConstraintsScope so it can read the box's maxWidth and maxHeight. The
 * MutableState parameters are owned by the caller, and the top bar, button and main content all
 * write to them; the State parameters are only read here and further down. content is not drawn
 * here but passed on to the main content with the Scaffold's padding.
 */
@Composable
private fun BoxWithConstraintsScope.drawerBoxContent(
    isAndroid: Boolean,
    fullscreenController: (Boolean) -> Unit,
    solfaKeyboardState: SolfaKeyboardState,
    songTitle: String,
    songKey: String,
    textInput: MutableState<String>,
    isNumericKeyboard: MutableState<Boolean>,
    isCustomKeyboardVisible: MutableState<Boolean>,
    isEditMode: State<Boolean>,
    focusRequester: FocusRequester,
    sharedInteractionSource: MutableInteractionSource,
    isSearchActive: State<Boolean>,
    createMode: State<Boolean>,
    filteredSongs: State<List<String>>,
    lastPlaylistPaths: Set<String>,
    favoritePaths: State<Set<String>>,
    isScrollKeyboardGuard: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    player: FMediaPlayer,
    isPos: State<Float>,
    currentPos: State<Float>,
    volumelevel: State<Float>,
    duration: State<Float>,
    midiFile: String,
    refreshTrigger: MutableState<Int>,
    fileContent: String,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    drawerState: DrawerState,
    scope: CoroutineScope,
    isQrVisible: Boolean,
    isFullScreenEnabled: State<Boolean>,
    showPrintSettings: MutableState<Boolean>,
    isExpanded: State<Boolean>,
    isShareExpanded: MutableState<Boolean>,
    showMidiCtrl: State<Boolean>,
    saveLauncher: FileSaveLauncher,
    codeContent: MutableState<String>,
    sourceContent: Ref.ObjectRef<String>,
    fileName: String,
    originalPath: String,
    density: Density,
    scrollState: ScrollState,
    qrData: SharedScreenModel.QRData,
    content: @Composable (PaddingValues) -> Unit,
    keyboardHeightDp: MutableState<Dp>,
    hideSearchKeyboards: () -> Unit,
    toggleNumericKeyboard: () -> Unit,
) {

    // remember keeps one settings object for as long as this composable stays in the composition,
    // but the rotation preference below is read again on every recomposition, so a changed setting
    // takes effect on the next one.
    val prefs = remember { provideSettings() }
    // The enclosing box's constraints in dp; both sizes are passed to the main content, and "AUTO"
    // rotation compares them.
    val totalScreenWidth = this@drawerBoxContent.maxWidth
    val totalScreenHeight = this@drawerBoxContent.maxHeight

    // User's choice of screen rotation
    val screenRotationMode = prefs.getString("screen_rotation_mode", "LANDSCAPE")

    // "LANDSCAPE", an absent key, and any unrecognised value all give true. Under "AUTO", a box of
    // 800 x 400 dp gives true, while a square box gives false because the comparison is strict.
    val isLandscape = when (screenRotationMode) {
        "LANDSCAPE" -> true
        "AUTO" -> this@drawerBoxContent.maxWidth > this@drawerBoxContent.maxHeight
        "PORTRAIT" -> false
        else -> true // Fallback
    }
    // Only true on Android, so on other platforms full screen is never requested and the
    // landscape-only Android layouts in the children are never chosen.
    val isAndroidLandscape = isAndroid && isLandscape

    // The custom numeric keyboard counts as shown only when search is active, the platform is
    // Android, numeric mode is selected and the keyboard is flagged visible; clearing any one of
    // these four hides it.
    val customKeyboardShown = isSearchActive.value && isAndroid && isNumericKeyboard.value && isCustomKeyboardVisible.value

    // The target is fixed at 0.dp, so the animation stays at 0; the State object itself is handed
    // to the main content rather than its value.
    val searchOverlayBottomPadding = animateDpAsState(
        targetValue = 0.dp,
        label = "searchOverlayBottomPadding"
    )

    // Keyed on isAndroidLandscape, so the effect runs once on first composition and again only
    // when the flag flips. Rotating an Android device into landscape calls the controller with
    // true, and rotating back calls it with false.
    LaunchedEffect(isAndroidLandscape) {
        fullscreenController(isAndroidLandscape)
    }

    // Needed to turn the relative inset values into the sides used below. The cutout value is the
    // physical left side, while calculateEndPadding follows the layout direction, so under a
    // right-to-left layout it measures the left edge.
    val layoutDirection = LocalLayoutDirection.current
    // Get the left padding (the "safe area" for the camera hole)
    val leftCutoutWidth = WindowInsets.displayCutout.asPaddingValues().calculateLeftPadding(layoutDirection)
    // Get the right padding for the navigation bar buttons
    val rightNavBarWidth = WindowInsets.navigationBars.asPaddingValues().calculateEndPadding(layoutDirection)

    // Android landscape uses 55 dp; Android portrait uses 70 dp in full screen and 80 dp
    // otherwise; every other platform uses 50 dp. Only the top bar receives this value.
    val topAppBarHeight = if (isAndroid) {
        if (isLandscape) 55.dp else {
            if (isFullScreenEnabled.value) 70.dp else 80.dp
        }
    } else {
        // Non-Android platforms
       50.dp
    }

    // Makes solfaKeyboardState readable through LocalSolfaKeyboardState anywhere under the
    // Scaffold, so nested composables can reach it without extra parameters. The main content also
    // receives it explicitly.
    CompositionLocalProvider(LocalSolfaKeyboardState provides solfaKeyboardState) {
        // Whichever insets are chosen here become the paddingValues given to drawerMainContent.
        // With zero insets the content reaches the screen edges, and the cutout and navigation-bar
        // widths computed above are passed along separately. Full screen is checked before
        // orientation, so full screen always removes the insets.
        Scaffold(
            contentWindowInsets = if (isFullScreenEnabled.value) {
                WindowInsets(0, 0, 0, 0) // No margins in full screen mode
            } else if (isLandscape) {
                WindowInsets(0, 0, 0, 0) // No margins in landscape
            } else {
                // safeDrawing combines the system bars, the display cutout and the on-screen
                // keyboard, so the portrait content is padded clear of all three.
                WindowInsets.safeDrawing // Standard margins in portrait
            },
            topBar = {
                drawerTopBar(
                    isAndroidLandscape = isAndroidLandscape,
                    topAppBarHeight = topAppBarHeight,
                    isLandscape = isLandscape,
                    sharedScreenModel = sharedScreenModel,
                    isAndroid = isAndroid,
                    toggleNumericKeyboard = toggleNumericKeyboard,
                    scope = scope,
                    keyboardController = keyboardController,
                    songTitle = songTitle,
                    scrollState = scrollState,
                    focusRequester = focusRequester,
                    sharedInteractionSource = sharedInteractionSource,
                    drawerState = drawerState,
                    isQrVisible = isQrVisible,
                    songKey = songKey,
                    fileContent = fileContent,
                    solfaScreenModel = solfaScreenModel,
                    isSearchActive = isSearchActive,
                    textInput = textInput,
                    isNumericKeyboard = isNumericKeyboard,
                    isCustomKeyboardVisible = isCustomKeyboardVisible,
                    isScrollKeyboardGuard = isScrollKeyboardGuard,
                )
            },
            floatingActionButton = {
               drawerFloatingActionButton(
                   isAndroidLandscape = isAndroidLandscape,
                    isQrVisible = isQrVisible,
                    scope = scope,
                    solfaScreenModel = solfaScreenModel,
                    saveLauncher = saveLauncher,
                    fileName = fileName,
                    sharedScreenModel = sharedScreenModel,
                    isExpanded = isExpanded,
                    songTitle = songTitle,
                    showMidiCtrl = showMidiCtrl,
                    player = player,
                    solfaScrollState = solfaScrollState,
                    leftCutoutWidth = leftCutoutWidth,
                    isEditMode = isEditMode,
                    isSearchActive = isSearchActive,
                    isShareExpanded = isShareExpanded,
                    sourceContent = sourceContent,
                    codeContent = codeContent,
                    originalPath = originalPath,
                    isCustomKeyboardVisible = isCustomKeyboardVisible,
                    focusRequester = focusRequester,
                    showPrintSettings = showPrintSettings,
                    midiFile = midiFile,
                    refreshTrigger = refreshTrigger,
                    isPos = isPos,
                    currentPos = currentPos,
                    volumelevel = volumelevel,
                    duration = duration
                )
            }
        ) { paddingValues ->
            drawerMainContent(
                paddingValues = paddingValues,
                isAndroidLandscape = isAndroidLandscape,
                leftCutoutWidth = leftCutoutWidth,
                rightNavBarWidth = rightNavBarWidth,
                isFullScreenEnabled = isFullScreenEnabled,
                scope = scope,
                drawerState = drawerState,
                songKey = songKey,
                fileContent = fileContent,
                isAndroid = isAndroid,
                sharedScreenModel = sharedScreenModel,
                solfaScreenModel = solfaScreenModel,
                sharedInteractionSource = sharedInteractionSource,
                isSearchActive = isSearchActive,
                isExpanded = isExpanded,
                textInput = textInput,
                isCustomKeyboardVisible = isCustomKeyboardVisible,
                isNumericKeyboard = isNumericKeyboard,
                focusRequester = focusRequester,
                isEditMode = isEditMode,
                midiFile = midiFile,
                refreshTrigger = refreshTrigger,
                content = content,
                isQrVisible = isQrVisible,
                createMode = createMode,
                totalScreenWidth = totalScreenWidth,
                density = density,
                focusManager = focusManager,
                keyboardController = keyboardController,
                toggleNumericKeyboard = toggleNumericKeyboard,
                solfaKeyboardState = solfaKeyboardState,
                qrData = qrData,
                searchOverlayBottomPadding = searchOverlayBottomPadding,
                lastPlaylistPaths = lastPlaylistPaths,
                hideSearchKeyboards = hideSearchKeyboards,
                filteredSongs = filteredSongs,
                favoritePaths = favoritePaths,
                keyboardHeightDp = keyboardHeightDp,
                songTitle = songTitle,
                totalScreenHeight = totalScreenHeight,
            )
        }
    }
}
