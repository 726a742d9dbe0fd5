/*
 * Logs how many bytes were written to the chosen path, then has the solfa screen model load that
 * file.
 */
package mg.dot.pelvoro.ui

import mg.dot.pelvoro.viewmodel.SolfaScreenModel

internal class SaveLauncherLoadSuspend (
    private val data: ByteArray,
    private val chosenPath: String,
    private val solfaScreenModel: SolfaScreenModel
){
    suspend operator fun invoke() {
        println("Succès : ${data.size} octets copiés vers $chosenPath")
        solfaScreenModel.loadExternalFile(chosenPath)
    }
}
