package mg.dot.pelvoro

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import kotlinx.coroutines.flow.first
import mg.dot.pelvoro.di.commonModule
import mg.dot.pelvoro.di.desktopModule
import mg.dot.pelvoro.di.platformModule
import mg.dot.pelvoro.ui.LocalFullscreenController
import org.koin.compose.koinInject
import org.koin.core.context.startKoin

/**
 * Opens one window; closing it exits the whole application.
 * The first argument, a `pelvoro://` link or a song file, is handed to [DeepLinkHandler].
 */
fun main(args: Array<String>) {
    startKoin { modules(commonModule, platformModule, desktopModule) }
    val arg = args.firstOrNull()
    val saveSettings = SaveSettings()
    val (width, height, x, y) = saveSettings.loadWindowBounds()
    application {
        val windowState = rememberWindowState(
            size = DpSize(width.dp, height.dp),
            position = WindowPosition(x.dp, y.dp)
        )
        // The floating window's bounds are the ones kept: full screen leaves them as they were.
        var floating by remember { mutableStateOf(windowState.size to windowState.position) }
        LaunchedEffect(windowState) {
            snapshotFlow { Triple(windowState.placement, windowState.size, windowState.position) }
                .collect { (placement, size, position) -> if (placement == WindowPlacement.Floating) floating = size to position }
        }
        Window(
            onCloseRequest = {
                val (size, position) = floating
                saveSettings.saveWindowBounds(
                    width = size.width.value.toInt(),
                    height = size.height.value.toInt(),
                    x = if (position.isSpecified) position.x.value.toInt() else x,
                    y = if (position.isSpecified) position.y.value.toInt() else y
                )
                exitApplication()
            },
            state = windowState,
            title = "Pelvoro",
        ) {
            if (arg != null && arg.startsWith("pelvoro://")) {
                val sharedScreenModel: unnamed.SharedScreenModel = koinInject()
                val solfaScreenModel: mg.dot.pelvoro.viewmodel.SolfaScreenModel = koinInject()
                LaunchedEffect(arg) {
                    // A playlist link is matched against the drawer list, so that list is loaded first.
                    sharedScreenModel.drawerItems.first { it.isNotEmpty() }
                    DeepLinkHandler.processDeeplinkData(arg, sharedScreenModel, solfaScreenModel)
                }
            }
            // Handed over once the first composition is applied (the screen models' states exist by then);
            // this effect runs before App's, so App sees hasConsumedDeepLink.
            if (arg != null && !arg.startsWith("pelvoro://") && File(arg).isFile) {
                LaunchedEffect(arg) { DeepLinkHandler.handleSongContent(File(arg).readText(), arg) }
            }
            CompositionLocalProvider(LocalFullscreenController provides { full: Boolean ->
                windowState.placement = if (full) WindowPlacement.Fullscreen else WindowPlacement.Floating
            }) {
                App()
            }
        }
    }
}
