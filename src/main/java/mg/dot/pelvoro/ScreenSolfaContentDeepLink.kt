package mg.dot.pelvoro

import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Écoute les deep links et charge le fichier reçu : reset() puis loadFromFile().
 */
fun screenSolfaContentDeepLink(
        sharedScreenModel: SharedScreenModel,
        solfaScreenModel: SolfaScreenModel,
) {
    // Replaces any earlier song handler; only the file path is used.
    DeepLinkHandler.onSongReceived = { _, filePath ->
        println("2DeepLink: LaunchedEffect reçoit → $filePath")
        // Shared state is reset before loading so the new file starts clean.
        sharedScreenModel.reset()
        solfaScreenModel.loadFromFile(filePath)
    }
}
