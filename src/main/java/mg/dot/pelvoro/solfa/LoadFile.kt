/*
 * Lets the user pick a plain-text file, then, in a coroutine on Dispatchers.Default in the given
 * scope, resets the shared screen model, saves the pick as the last used directory and parses it,
 * in that order. A cancelled pick only prints a message and changes nothing. Exceptions from
 * parsing are caught and printed, so they do not escape the launched coroutine.
 */
package mg.dot.pelvoro.solfa

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.dot.pelvoro.SaveSettings
import mg.dot.pelvoro.launchFilePicker

suspend fun loadFile(
    solfa: Solfa,
    stateSettings: SaveSettings,
    screenModelScope: CoroutineScope
) {
    // Falls back to the app's public folder when no last-used directory was saved (the
    // setting then holds its default "/").
    val initialPath = stateSettings.loadLastUsedDir()
    val dir = solfa.fileRepository.getAppPublicFolder()
    val homedir = dir.absolutePath
    launchFilePicker(arrayOf("text/plain"), initialPath.takeUnless { it.isBlank() || it == "/" } ?: homedir) { pickFile ->
        if (pickFile == null) println("Pas de dichier")
        else screenModelScope.launch(Dispatchers.Default) {
            // Reset comes first so earlier results are cleared before the new parse.
            solfa.sharedScreenModel.reset()
            stateSettings.saveLastUsedDir(pickFile)
            try {
                solfa.parse(pickFile)
            } catch (e: Exception) {
                println("Erreur lors de l'ouverture du fichier : ${e.message}")
            }
        }
    }
}
