package mg.dot.pelvoro.ui

import kotlin.coroutines.cancellation.CancellationException
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

/**
 * Launch the save file dialog
 */
suspend fun launchSaveDialog(
    solfaScreenModel: SolfaScreenModel,
    saveLauncher: FileSaveLauncher,
    fileName: String
) {
    try {
        val fileRepository = solfaScreenModel.fileRepository
        // The dialog opens in the app's public folder; any exception here other than
        // cancellation is printed and swallowed.
        val appPublicFolder = fileRepository.getAppPublicFolder()
        val initialDir = appPublicFolder.absolutePath
        saveLauncher.launch(fileName, initialDir)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace()
    }
}
