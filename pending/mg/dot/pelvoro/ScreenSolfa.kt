/*
 * Builds the solfa score screen as a Voyager screen whose content pulls two Koin screen models and
 * turns the shared model's flows into Compose state. It reloads the active file whenever the TUO
 * editor controller becomes null, and scrolls back to the top once parsing finishes. It also works
 * out which drawer files share the active file's base name. Everything is then handed to
 * `MainScreenWithDrawer` and `drawerContent`, which share one scroll state.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.geometry.Offset
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.koin.koinScreenModel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.ui.MainScreenWithDrawer
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

data object ScreenSolfa : Screen {

    @Composable
    override fun Content(){
        // Both models are resolved through Voyager's Koin integration, so they are scoped to this
        // screen and survive recomposition.
        val solfaScreenModel: SolfaScreenModel = koinScreenModel<SolfaScreenModel>()
        val sharedScreenModel: SharedScreenModel = koinScreenModel<SharedScreenModel>()
        val tuoList = sharedScreenModel.tuoList.collectAsState()
        val measure = sharedScreenModel.measure.collectAsState()

        // Observe the current stanza
        val stanza by sharedScreenModel.stanza.collectAsState()

        // Message for the missing metadata modal
        val missingMetadataModalMessage by sharedScreenModel.missingMetadataModalMessage.collectAsState()

        // The stanza is part of the keys so gridTUOData is recomputed when it changes
        val gridTUOData = remember(tuoList.value, measure.value, stanza) {
            // `remember` compares the three keys by equality, so a new grid object is built only
            // when the list, the measure or the stanza index changes.
            GridTUOData(measure = measure.value, tuoList = tuoList.value, currentStanzaIndex = stanza)
        }
        val coroutineScope = rememberCoroutineScope()
        val scrollState = rememberScrollState()

        val showContextualMenu = Ref.BooleanRef()
        val menuPosition = remember { mutableStateOf(Offset.Zero) }

        // Unlike the other holders, this uses `rememberSaveable`, so the width survives
        // configuration changes; the others reset to their initial values.
        val gridWidthPx = rememberSaveable { mutableStateOf(0) }

        // Height of the visible viewport
        val viewportHeight = remember { mutableStateOf(0) }

        val trailPoints = remember { mutableStateOf(listOf<Offset>()) }
        // Starts fully opaque at 1f; `drawerContent` receives it together with the trail points.
        val trailAlpha = remember { androidx.compose.animation.core.Animatable(1f) }

        // State to hold the scanned code result
        val qrCodeResult = remember { mutableStateOf("Aucun code scanné") }

        // Links the two screen models once the screen is shown
        LaunchedEffect(Unit) {
            // Keyed on `Unit`, this runs once each time the screen enters composition, before the
            // reload effects below can rely on the link.
            solfaScreenModel.setSharedScreenModel(sharedScreenModel)
        }

        // State of the TUO edit modal
        val tuoEditState by sharedScreenModel.tuoEditState.collectAsState()
        val isFullScreenEnabled by sharedScreenModel.isFullScreen.collectAsState()

        // Triggers a fresh parse when the TUO editor controller is cleared (returning from the editor)
        LaunchedEffect(tuoEditState) {
            // This also fires on first composition if no controller exists yet, so entering the
            // screen can trigger a reload too.
            if (tuoEditState.editorController == null) {
                // The reload runs in the screen-wide scope, not the effect's own, so a later
                // change of `tuoEditState` restarts the effect without cancelling a reload already
                // underway.
                coroutineScope.launch {
                    sharedScreenModel.reloadActiveFile(solfaScreenModel)
                }
            }
        }

        DisposableEffect(Unit) {
            // Runs only when `Content` leaves composition; the body shown here just prints.
            onDispose {
                println("🔄 SYSTEM LIFECYCLE: Switching screens. Discarding active undo controller...")
            }
        }

        // Collect the states needed by the screen
        val activeFilePath = sharedScreenModel.activeFilePath.value

        // Collect the state flows
        val allowedStanzas by sharedScreenModel.allowedStanzas.collectAsState()
        val playlistStanzas by sharedScreenModel.playlistStanzas.collectAsState()
        val songBorderColorRaw by sharedScreenModel.songBorderColor.collectAsState()
        val hasSongBorder by sharedScreenModel.hasSongBorder.collectAsState()
        val playlistActive by sharedScreenModel.playlistActive.collectAsState()
        val nbStanzas by sharedScreenModel.nbStanzas.collectAsState()


        // Whether a file is being parsed
        val isParsing by sharedScreenModel.isParsing.collectAsState()

        // Scroll back to the top once parsing is done, whenever the file, stanzas or playlist change
        LaunchedEffect(activeFilePath, nbStanzas, playlistStanzas, isParsing, stanza) {
            // `isParsing` is one of the keys, so the effect restarts when parsing ends and scrolls
            // then. Changing any key mid-animation cancels the running scroll.
            if (!isParsing) {
                scrollState.animateScrollTo(0)
            }
        }

        val drawerItems by sharedScreenModel.drawerItems.collectAsState()

        // Other files sharing the base name of the active file
        val altFiles : List<DrawerItem> = remember(activeFilePath, drawerItems) {
            // A blank path means no file is active, so there are no siblings to list.
            if (activeFilePath.isBlank()) return@remember emptyList<DrawerItem>()

            // Splitting on '/' and then on '\\' strips both Unix and Windows directories. For
            // example, "C:\\songs\\hymn-3.txt" becomes "hymn-3.txt" and then "hymn-3".
            val currentFileName = activeFilePath.substringAfterLast('/').substringAfterLast('\\')
            val currentNameNoExt = currentFileName.substringBeforeLast('.')

            // Base name and number of the active file
            val regex = Regex("^([a-zA-Z0-9]+)-(\\d+)(?:-(\\d+))?$")
            // The regex is anchored and allows only letters and digits before the first dash. A
            // name such as "my_song-2" therefore fails to match and yields an empty list.
            val currentInfo = mg.dot.pelvoro.ScreenSolfa.parseFileInfo(regex, currentNameNoExt) ?: return@remember emptyList<DrawerItem>()

            // Map and filter only valid files belonging to the same base name
            drawerItems.mapNotNull { item ->
                val fileName = item.path.substringAfterLast('/').substringAfterLast('\\')
                val nameNoExt = fileName.substringBeforeLast('.')
                val info = mg.dot.pelvoro.ScreenSolfa.parseFileInfo(regex, nameNoExt)
                // Items that `parseFileInfo` rejects are dropped, as are those whose first element
                // differs ignoring case. The active file itself is kept if it appears in
                // `drawerItems`.
                if (info != null && info.first.equals(currentInfo.first, ignoreCase = true)) {
                    item to info.second // Pair(DrawerItem, Occurrence Number)
                } else null
            }
                // Sort by the occurrence number
                .sortedBy { it.second }
                // Unwrap back to a clean list of items
                .map { it.first }
        }

        // The same `scrollState` goes to both the scaffold and `drawerContent`, so they see one
        // scroll position, the one reset by the effect above.
        MainScreenWithDrawer(
            solfaScreenModel = solfaScreenModel,
            sharedScreenModel = sharedScreenModel,
            qrCodeResult = qrCodeResult.value,
            scrollState = scrollState,

        ) { paddingValues ->
            // Screen content inside the drawer scaffold
            mg.dot.pelvoro.ScreenSolfa.drawerContent(
                hasSongBorder,
                songBorderColorRaw,
                scrollState,
                playlistActive,
                trailAlpha,
                activeFilePath,
                coroutineScope,
                sharedScreenModel,
                solfaScreenModel,
                isFullScreenEnabled,
                trailPoints,
                showContextualMenu,
                menuPosition,
                stanza,
                allowedStanzas,
                viewportHeight,
                gridTUOData,
                gridWidthPx,
                playlistStanzas,
                altFiles,
                missingMetadataModalMessage,
                paddingValues
            )
        }

    }

}
