/*
 * Copies a file from the JVM temp directory to a chosen path and then loads it. After a 500 ms
 * wait it reads the temp file. If that file is missing or empty, it prints a message and stops.
 * Otherwise it saves the bytes through the file repository, then switches to the main dispatcher
 * so SaveLauncherLoadSuspend logs and loads the saved path.
 */
package mg.dot.pelvoro.ui

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import mg.dot.pelvoro.viewmodel.SolfaScreenModel

internal class SaveLauncherSuspend (
    private val currentActiveFilePath: String,
    private val solfaScreenModel: SolfaScreenModel,
    private val chosenPath: String
){
    suspend operator fun invoke() {
        try {
            delay(500)
            val tempDir = System.getProperty("java.io.tmpdir")
            // Only the file name is kept, so /a/b/song.x is looked up as song.x inside the temp
            // directory.
            val sourceFileName = File(currentActiveFilePath).name
            val sourceFile = File(tempDir, sourceFileName)
            if (!sourceFile.exists() || !sourceFile.isFile) {
                println("Erreur : Fichier source introuvable à l'adresse ${sourceFile.path} ${sourceFile.absolutePath}")
                return
            }
            val data = sourceFile.readBytes()
            if (data.isEmpty()) {
                println("Erreur : Le fichier source dans /tmp est vide.")
                return
            }
            solfaScreenModel.fileRepository.saveLocalFile(chosenPath, data)
            withContext(Dispatchers.Main) {
                SaveLauncherLoadSuspend (
                    data,
                    chosenPath,
                    solfaScreenModel
                ).invoke()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it still propagates, while any other exception is
            // printed and the save stops.
            if (e is CancellationException) throw e
            e.printStackTrace()
        }
    }
}
