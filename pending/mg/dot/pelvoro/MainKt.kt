package mg.dot.pelvoro

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/**
 * Opens one window; closing it exits the whole application.
 */
fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "composeApp",
    ) {
        App()
    }
}
