/*
 * Publishes the saved text to the shared model and reloads it in the solfa model, both keyed by
 * the original path.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Fonction helper pour appliquer les changements
 */
internal fun applySavedSource(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    codeContent: MutableState<String>,
    originalPath: MutableState<String>,
) {
    sharedScreenModel.setFileContent(codeContent.value, originalPath.value)
    // Reloads from the same path just published, so both models point at one file.
    solfaScreenModel.loadExternalFile(originalPath.value)
}
