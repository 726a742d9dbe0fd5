package mg.dot.pelvoro.ui

import kotlin.coroutines.cancellation.CancellationException
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

suspend fun launchSaveDialog(
    solfaScreenModel: SolfaScreenModel,
    saveLauncher: FileSaveLauncher,
    fileName: String
) {
    // Any failure but cancellation while resolving the folder or launching the picker is printed and swallowed, so
    // the caller never sees an exception.
    try {
        val appPublicFolder = solfaScreenModel.fileRepository.getAppPublicFolder()
        // The picker opens in the app's public folder by default.
        val initialDir = appPublicFolder.absolutePath;
        saveLauncher.launch(fileName, initialDir)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        e.printStackTrace();
    }
}
