package mg.dot.pelvoro.ui

import mg.dot.pelvoro.viewmodel.SolfaScreenModel

suspend fun launchSaveDialog(
    solfaScreenModel: SolfaScreenModel,
    saveLauncher: FileSaveLauncher,
    fileName: String
) {
    // Any failure while resolving the folder or launching the picker is printed and swallowed, so
    // the caller never sees an exception.
    try {
        val appPublicFolder = solfaScreenModel.fileRepository.getAppPublicFolder()
        // The picker opens in the app's public folder by default.
        val initialDir = appPublicFolder.absolutePath;
        saveLauncher.launch(fileName, initialDir)
    } catch (e: Exception) {
        e.printStackTrace();
    }
}
