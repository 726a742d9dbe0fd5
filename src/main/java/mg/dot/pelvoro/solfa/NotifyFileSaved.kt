/*
 * Runs after a save to a newly chosen path: it logs success, stores the text under that path in
 * the shared model, and reloads that path in the solfa model.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Helper function to notify save completion
 */
internal fun notifyFileSaved(
    sharedScreenModel: SharedScreenModel,
    chosenPath: String,
    solfaScreenModel: SolfaScreenModel,
    codeContent: MutableState<String>
) {
    println("Fichier sauvegardé avec succès")
    sharedScreenModel.setFileContent(codeContent.value, chosenPath)
    solfaScreenModel.loadExternalFile(chosenPath)
}
