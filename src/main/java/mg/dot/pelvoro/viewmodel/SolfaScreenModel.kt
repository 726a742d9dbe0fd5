package mg.dot.pelvoro.viewmodel

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.DeepLinkHandler
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.solfa.TUOEditState

/**
 * Bridges the screen to the shared Solfa instance; most calls run synchronously on the caller's
 * thread, only saves and new-score creation go to Dispatchers.IO.
 */
class SolfaScreenModel(val fileRepository: FileRepository, val solfa: Solfa): ScreenModel {

    init {
        // 1. On enregistre la fonction appelée quand un chemin de chanson arrive par lien
        DeepLinkHandler.onSongReceived = { fileContent, filePath ->
            println("QR Scan: Chemin reçu, lancement du chargement...")
            // The file content passed by the handler is ignored; loading always goes through the
            // path.
            loadExternalFile(filePath)
        }
    }
    /**
     * Resetting before parsing keeps state from the previous song out of the new one.
     */
    fun loadExternalFile(path: String) {
        // 2. On réinitialise l'état partagé du Solfa pour permettre un nouveau chargement
        solfa.resetShared()

        // 3. On déclenche le chargement du fichier
        solfa.parse(path)

        println("QR Scan: Chargement terminé pour $path")
    }
    fun loadNextInPlaylist() = solfa.loadNextInPlaylist()

    fun reload(){
        solfa.loadSolfa()
    }

    fun loadCustomFile(){
        solfa.loadFile()
    }
    fun loadFromFile(path: String){
        solfa.parse(path)
    }
    fun justCompile(path:String, content: String){
        solfa.justBuild(path, content)
    }
    suspend fun saveTUOEdit(editState: TUOEditState) {
        // Returns once the edited song is rebuilt, so the caller can close the editor after it.
        withContext(Dispatchers.IO) {
            solfa.saveTUOEdit(editState)
        }
    }
    fun newSolfa(metadata: PartitionMetadata){
        screenModelScope.launch(Dispatchers.IO) {
            solfa.createNewSolfa(metadata)
        }
    }
    fun generateMidiFile(bpm: Float, path: String,transpI:Int){
        solfa.generateMidiFile(bpm, path,transpI)
    }
    override fun onDispose() {
        super.onDispose()
    }
}
