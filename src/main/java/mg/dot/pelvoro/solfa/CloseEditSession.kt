/*
 * Ends an edit session by restoring the source text, reloading originalPath on the main
 * dispatcher, then discarding the temp file.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

internal suspend fun closeEditSession(sourceContent: String, codeContent: MutableState<String>,
              solfaScreenModel: SolfaScreenModel, originalPath: MutableState<String>, currentTempFile: MutableState<File?>){
    // Restore the editor text to the original source before reloading it
    codeContent.value = sourceContent
    withContext(Dispatchers.Main) {
        loadSourceFile(solfaScreenModel,originalPath.value)
    }
    currentTempFile.value?.delete()
    // A null reference makes the next expandAndCompile call create a new temp file.
    currentTempFile.value = null
}
