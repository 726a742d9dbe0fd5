package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

/**
 * Helper function for setting code and loading original file (alternative path)
 */
suspend fun setCodeAndLoadAlt(
    sourceContent: String,
    codeContent: MutableState<String>,
    solfaScreenModel: SolfaScreenModel,
    originalPath: String
) {
    // The code text is set first, then the alternative reload runs on the Main dispatcher.
    codeContent.value = sourceContent
    withContext(Dispatchers.Main) {
        loadOriginalFileAlt(solfaScreenModel, originalPath)
    }
}
