/*
 * Asks the user where to save a MIDI file, then generates it with the shared tempo and
 * transposition; exceptions are printed, not rethrown.
 */
package mg.dot.pelvoro.ui

import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

fun exportMidi(
    songTitle: String,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel
) {
    try {
        val cleanS = songTitle.replace(' ', '_')
        // A title of "My song" becomes "My_song.mid", and an empty title gives "partition.mid".
        var fileName = if (cleanS.isEmpty()) "partition" else cleanS
        fileName += ".mid"

        val savedPath = solfaScreenModel.fileRepository.pickSavePath(fileName, "Enregistrer le fichier MIDI")
        // Nothing is generated when no path comes back.
        if (!savedPath.isNullOrEmpty()) {
            val transpositionInterval = sharedScreenModel.transpositionInterval.value
            val bpm = sharedScreenModel.bpmFlow.value
            solfaScreenModel.generateMidiFile(bpm, savedPath, transpositionInterval)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
