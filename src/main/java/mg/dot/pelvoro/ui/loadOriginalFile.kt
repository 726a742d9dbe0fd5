/*
 * Passes the path unchanged to the screen model's external-file loader.
 */
package mg.dot.pelvoro.ui

import mg.dot.pelvoro.viewmodel.SolfaScreenModel

fun loadOriginalFile(
    solfaScreenModel: SolfaScreenModel,
    originalPath: String
) {
    solfaScreenModel.loadExternalFile(originalPath)
}
