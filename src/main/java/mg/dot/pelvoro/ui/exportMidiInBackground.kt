/*
 * Runs the whole MIDI export on the IO dispatcher, including the save-path prompt and file
 * generation, and suspends the caller until it finishes.
 */
package mg.dot.pelvoro.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

suspend fun exportMidiInBackground(
    songTitle: String,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel
) {
    withContext(Dispatchers.IO) {
        exportMidi(songTitle, solfaScreenModel, sharedScreenModel)
    }
}
