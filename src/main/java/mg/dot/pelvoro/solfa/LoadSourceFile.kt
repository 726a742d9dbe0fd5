/*
 * Delegates to the screen model to load the external file at originalPath.
 */
package mg.dot.pelvoro.solfa

import mg.dot.pelvoro.viewmodel.SolfaScreenModel

internal fun loadSourceFile(solfaScreenModel: SolfaScreenModel, originalPath:String){
    solfaScreenModel.loadExternalFile(
        path = originalPath
    )
}
