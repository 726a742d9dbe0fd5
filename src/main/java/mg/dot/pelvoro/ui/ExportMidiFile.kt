/*
 * Asks for a save path under a name built from the song title, then generates the MIDI file there
 * with the shared tempo and transposition.
 */
package mg.dot.pelvoro.ui

import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

fun exportMidiFile(
    songTitle: String,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel
) {
    try {
        // For example, "Ma chanson" becomes "Ma_chanson.mid", and an empty title gives
        // "partition.mid".
        val exportName = songTitle.replace(' ', '_').ifEmpty { "partition" } + ".mid"
        val savedPath = solfaScreenModel.fileRepository.pickSavePath(exportName, "Enregistrer le fichier MIDI")
        if (!savedPath.isNullOrEmpty()) {
            solfaScreenModel.generateMidiFile(sharedScreenModel.bpmFlow.value.toFloat(), savedPath, sharedScreenModel.transpositionInterval.value)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
