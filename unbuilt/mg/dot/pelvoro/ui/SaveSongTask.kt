/*
 * Runs saveSongData with the title and both screen models on Dispatchers.IO, suspending until it
 * finishes; any exception it throws reaches the caller.
 */
package mg.dot.pelvoro.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

suspend fun saveSongTask(
    songTitle: String,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel
) {
    withContext(Dispatchers.IO) {
        saveSongData(songTitle, solfaScreenModel, sharedScreenModel)
    }
}
