/*
 * Writes the editor text as UTF-8 bytes through the file repository to a path picked from the save
 * dialog. On Main it then hands that path to notifyFileSaved, which updates both models.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Save source code to chosen path from FileSaveLauncher
 * Converts text to bytes and delegates to repository
 */
internal suspend fun saveSourceBytes(
    solfaScreenModel: SolfaScreenModel,
    chosenPath: String,
    codeContent: MutableState<String>,
    sharedScreenModel: SharedScreenModel,
) {
    try {
        val textBytes = codeContent.value.toByteArray(Charsets.UTF_8)

        // Nothing switches dispatcher before this call, so it runs in the caller's context.
        solfaScreenModel.fileRepository.saveLocalFile(chosenPath, textBytes)

        withContext(Dispatchers.Main) {
            notifyFileSaved(
                sharedScreenModel = sharedScreenModel,
                chosenPath = chosenPath,
                solfaScreenModel = solfaScreenModel,
                codeContent = codeContent
            )
        }
    } catch (e: Exception) {
        // A failed save is only printed; notifyFileSaved is skipped, so the models keep their
        // previous path.
        e.printStackTrace()
    }
}
