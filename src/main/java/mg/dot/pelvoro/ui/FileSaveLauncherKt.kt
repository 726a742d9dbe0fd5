/*
 * Builds a remembered launcher that shows a blocking AWT save dialog on an IO coroutine, then
 * passes the chosen absolute path, or null when cancelled, to the latest callback on the Main
 * dispatcher.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberFileSaveLauncher(
    onResult: (String?) -> Unit
): FileSaveLauncher {
    // The launcher is remembered once and reads the latest onResult, so a save after loading
    // another song uses that song's path.
    val currentOnResult by rememberUpdatedState(onResult)
    return remember {
        object : FileSaveLauncher {
            override fun launch(defaultName: String, initialDir: String?) {
                // Running on IO keeps the blocking dialog off the UI thread.
                CoroutineScope(Dispatchers.IO).launch {
                    val fileDialog = FileDialog(null as Frame?, "Sauvegarder la source", FileDialog.SAVE).apply {
                        directory = initialDir
                        file = defaultName
                        isVisible = true // bloquant
                    }

                    // A path is built only when the dialog reports both a directory and a file
                    // name.
                    val pathResult = if (fileDialog.directory != null && fileDialog.file != null) {
                        File(fileDialog.directory, fileDialog.file).absolutePath
                    } else {
                        null // annulé
                    }
                    fileDialog.dispose()
                     // The callback runs on Main so it can update UI state.
                     withContext(Dispatchers.Main) {
                        currentOnResult(pathResult)
                    }
                }
            }
        }
    }
}
