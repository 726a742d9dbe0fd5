/*
 * Rebuilds a song from a source file on a background IO coroutine, then turns its parsed pitches
 * into a MIDI file. Each build resets the parse state, parses every line, preloads the collected
 * note lines, runs runOnMain on the main thread and then nextTimeUnitObject, attaches lyrics,
 * sorts the pitches and writes them out. Builds are serialised: a new one cancels the previous job
 * and waits for it before touching the shared state.
 */
package mg.dot.pelvoro.solfa

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.midi.MidiPitch
import mg.dot.pelvoro.midi.MidiWriterKotlin

class Solfa(
    val fileRepository: FileRepository
) {

    companion object {
        /**
         * Shared by every Solfa instance and overwritten by each justBuild call; being lateinit,
         * reading it before the first build throws.
         */
        private lateinit var currentFile: String
    }

    private val N = mutableListOf<POneVoiceNote>()
    private val unparsedNote = mutableListOf<String>()
    private val voiceMarkers = mutableMapOf<Int, MutableMap<Int, String>>()
    /**
     * -1 is the value each build starts from before any line is parsed.
     */
    private var refrainBeginsAt: Int = -1

    private val pitches = mutableListOf<MidiPitch>()
    private val globalDComments = mutableListOf<String>()
    private var currentJob: Job? = null
    private val solfaScope = CoroutineScope(Dispatchers.IO)

    private val meta = mutableMapOf<String, String>()

    private val lyricsComment :  MutableList <String> = mutableListOf()

    /**
     * sourceContent is not read here; the content always comes from fileRepository.
     */
    fun justBuild(sourceFile: String, sourceContent: String) {
        currentFile = sourceFile
        val previousJob = currentJob
        previousJob?.cancel()

        currentJob = solfaScope.launch {
            // Joining the cancelled job first keeps its unwinding from racing with the clears
            // below.
            previousJob?.join()
            val lines = try {
                fileRepository.readFileLines(sourceFile)
            } catch (e: Exception) {
                // A read failure yields an empty list, so the build still runs and publishes empty
                // content.
                println("Opening ${sourceFile} raised exception {${e.message}"); listOf<String>()
            }
            val concatenateLines = lines.joinToString("\n")
            sharedScreenModel.setFileContent(rawContent = concatenateLines, path = sourceFile)
            O.clear()
            T.clear()
            N.clear()
            L.clear()
            meta.clear()
            globalDComments.clear()
            // reset is called on the first pitch only when the list is non-empty, before the list
            // is emptied.
            if(pitches.isNotEmpty()) pitches[0].reset()
            pitches.clear()
            refrainBeginsAt = -1
            unparsedNote.clear()
            voiceMarkers.clear()
            templateString = ""
            nextTIndex = -1
            nextNIndex = -1
            nextLIndex = -1
            lyricsComment.clear()
            TimeUnitObject.hasMarker(all = false)


            for (line in lines) {
                parseOneLine(line)
            }

            // Runs only after every line has been through parseOneLine, over whatever unparsedNote
            // then holds.
            for(noteLine in unparsedNote) preloadN(noteLine)
            // Filled by nextTimeUnitObject; if that throws, it keeps only what was added before
            // the failure.
            val localAccumulationMirror: MutableList<TimeUnitObject> = mutableListOf()

            try {
                // On s'assure que runOnMain est bien appelé sur le Main Thread
                withContext(Dispatchers.Main) {
                    runOnMain(this@Solfa)
                }

                // Apart from cancellation, an exception here or in runOnMain is only logged; lyrics and MIDI output still
                // proceed with the pitches built so far.
                nextTimeUnitObject(localAccumulationMirror)



            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer build ends this job instead of being
                // logged as an error.
                throw e
            } catch (e: Exception) {
                println("Erreur parseScope Solfa:150 : ${e.message} iter: ${TimeUnitObject.nbBlock}");
            }

            attachLyricsToPitches(localAccumulationMirror)
            // 1. On trie les notes par tick, puis par voix
            val sortedPitches = pitches.sortedWith(compareBy({ it.tick }, { it.voiceNumber }))

            // 2. On prépare le MidiWriter avec les marqueurs du modèle partagé
            val midiWriter = MidiWriterKotlin(fileRepository)

            val markers = sharedScreenModel.fullMarkers
            // Tonalité affichée, sinon celle des métadonnées, sinon "C"
            val originalKey = sharedScreenModel.songKey.value.ifEmpty { meta["C"] ?: "C" }

            // 3. Exécution directe de la logique d'écriture
            midiWriter.process(sortedPitches, markers, originalKey)

            // 4. Sauvegarde physique
            midiWriter.save("whawyd3.mid")



        }

    }



}
