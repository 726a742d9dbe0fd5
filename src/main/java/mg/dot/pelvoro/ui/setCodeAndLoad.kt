/*
 * Stores the given source text, then loads the original file on the main dispatcher.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

/**
 * Helper function for setting code and loading original file
 */
suspend fun setCodeAndLoad(
    sourceContent: String,
    codeContent: MutableState<String>,
    solfaScreenModel: SolfaScreenModel,
    originalPath: String
) {
    codeContent.value = sourceContent
    // The text is assigned on the caller's dispatcher, and only the load switches to Main.
    withContext(Dispatchers.Main) {
        loadOriginalFile(solfaScreenModel, originalPath)
    }
}
