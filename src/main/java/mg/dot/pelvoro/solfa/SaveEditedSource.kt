/*
 * Saves the edited source in one of two ways. An unrestricted path is overwritten in place and
 * then published to the models. A restricted path instead opens a save dialog that starts in the
 * app's public folder. In both cases the temporary file is discarded afterwards.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.ui.FileSaveLauncher
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Sauvegarde le code édité
 */
internal suspend fun saveEditedSource(
    isRestrictedPath: Boolean,
    solfaScreenModel: SolfaScreenModel,
    saveLauncher: FileSaveLauncher,
    fileName: String,
    originalPath: MutableState<String>,
    codeContent: MutableState<String>,
    sharedScreenModel: SharedScreenModel,
    currentTempFile: MutableState<File?>,
) {
    try {
        if (!isRestrictedPath) {
            val externalFile = File(originalPath.value)

            // The disk write runs on the IO dispatcher, while the model updates that follow are
            // switched to Main.
            withContext(Dispatchers.IO) {
                externalFile.writeText(codeContent.value)
            }

            withContext(Dispatchers.Main) {
                applySavedSource(
                    sharedScreenModel = sharedScreenModel,
                    solfaScreenModel = solfaScreenModel,
                    codeContent = codeContent,
                    originalPath = originalPath
                )
            }

            println("Source écrasé : ${originalPath.value}")
        } else {
            // No bytes are written on this branch; the launcher only receives the file name and
            // the starting folder.
            saveLauncher.launch(fileName, solfaScreenModel.fileRepository.getAppPublicFolder().absolutePath)
        }

        // Both branches reach this line when nothing threw, so the temp file is deleted even when
        // only the dialog was opened.
        currentTempFile.value?.delete()
        currentTempFile.value = null

    } catch (e: Exception) {
        // Any failure, such as a failed write, is only printed; the models are not updated and the
        // temp file is kept.
        e.printStackTrace()
    }
}
