/*
 * Solfa reads a source file on a background coroutine, turns its lines into notes, lyrics and
 * markers, and writes the result as a MIDI file. A call to parse cancels any earlier run and waits
 * for it before clearing the shared lists and maps and refilling them from the new file. Each line
 * is parsed first, then the set-aside notes are preloaded, notes are parsed on the main thread,
 * and time-unit objects are built. Lyrics are then attached to pitches, and the sorted pitches and
 * markers go to the MIDI writer. The parsing flag is raised at the start of a run and lowered in a
 * finally block.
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

class Solfa {
    internal val fileRepository = FileRepository()
    private val templates: MutableList<PTemplate> = mutableListOf()
    private val voiceNotes: MutableList<POneVoiceNote> = mutableListOf()
    private val stanzaLyrics: MutableList<POneStanzaLyrics> = mutableListOf()
    private val stanzaTexts = mutableMapOf<Int, MutableList<String>>()
    private val unparsedNote = mutableListOf<String>()
    private val voiceMarkers = mutableMapOf<Int, MutableMap<Int, String>>()
    private var refrainBeginsAt = 0
    private var refrainEndsAt = 0
    private var refrainMaxStanza = 0
    private val pitches = mutableListOf<MidiPitch>()
    private val globalDComments = mutableListOf<String>()
    /**
     * Holds the latest parse job so the next call can cancel it and wait for it.
     */
    private var currentJob: Job? = null
    private val solfaScope = CoroutineScope(Dispatchers.Default)
    private val meta = mutableMapOf<String, String>()

    private val lyricsComment = mutableListOf<String>()

    fun parse(sourceFile: String) {
        val previousJob = currentJob
        previousJob?.cancel()
        // The cancel is cooperative, so the new job joins the old one first. This stops the two
        // runs from clearing and filling the same collections at once.
        currentJob = solfaScope.launch {
            previousJob?.join()
            sharedScreenModel.setParsing(true)
            try {
                // A read failure yields an empty list, which then goes through the metadata check
                // below.
                val lines = try {
                    fileRepository.readFileLines(sourceFile)
                } catch (e: Exception) {
                    println("Opening $sourceFile raised exception {${e.message}")
                    emptyList()
                }

                // When the metadata is missing, the report runs on the main thread and the run
                // ends early. The previous file's state is kept, and the finally block still
                // clears the parsing flag.
                if (!hasRequiredM0Metadata(lines)) {
                    withContext(Dispatchers.Main) {
                        reportMissingMetadata()
                    }
                    return@launch
                }

                currentFile = sourceFile
                val contentString = lines.joinToString("\n")
                sharedScreenModel.setFileContent(contentString, sourceFile)

                stanzaTexts.clear()
                templates.clear()
                voiceNotes.clear()
                stanzaLyrics.clear()
                globalDComments.clear()
                meta.clear()

                // Resetting the first pitch is enough to reset the shared pitch state
                if (pitches.isNotEmpty()) {
                    pitches[0].reset()
                }
                pitches.clear()
                refrainBeginsAt = -1
                refrainEndsAt = -1
                refrainMaxStanza = -1
                unparsedNote.clear()
                voiceMarkers.clear()
                templateString = ""

                nextTIndex = -1
                nextNIndex = -1
                nextLIndex = -1
                lyricsComment.clear()

                // if no stanza is selected while a file is opened
                if (sharedScreenModel.stanza.value == 0 ) {
                    sharedScreenModel.setStanza(1)
                }

                sharedScreenModel.setNbStanzas(0)
                TimeUnitObject.hasMarker(false)
                for (line in lines) {
                    parseOneLine(line)
                }

                // Notes held in unparsedNote are preloaded only after every line has been read.
                var it = unparsedNote
                for (n in it) {
                    preloadN(n)
                }
                val localAccumulator = mutableListOf<TimeUnitObject>()
                try {
                    withContext(Dispatchers.Main) {
                        parseNotesOnMain()
                    }
                    nextTimeUnitObject(localAccumulator)
                } catch (e: Exception) {
                    // Cancellation is rethrown so a newer parse can still stop this job. Other
                    // errors are only logged, and the run goes on with whatever localAccumulator
                    // already holds.
                    if (e is CancellationException) throw e
                    println("Erreur parseScope Solfa:150 : ${e.message} iter: ${TimeUnitObject.nbBlock}")
                }
                attachLyricsToPitches(localAccumulator)
                // Pitches are ordered by tick, then by voice. For example, (tick 480, voice 1),
                // (0, 2), (0, 1) becomes (0, 1), (0, 2), (480, 1).
                val sortedPitches = pitches.sortedWith(compareBy({ it.tick }, { it.voiceNumber }))
                val midiWriter: MidiWriterKotlin = MidiWriterKotlin(fileRepository)
                val markers = finalizeMarkers(localAccumulator, sharedScreenModel)
                // The key is the screen model's song key if it is non-empty, then the "C" metadata
                // entry, then "C".
                midiWriter.process(sortedPitches, markers, sharedScreenModel.songKey.value.ifEmpty { meta["C"] ?: "C" })
                midiWriter.save("whawyd3.mid")

                val allowed = sharedScreenModel.allowedStanzas.value
                val currentStz = sharedScreenModel.stanza.value
                // A stanza outside a non-empty allowed set is moved to its first entry. For
                // example, current 1 with allowed [2, 3] becomes 2. Otherwise a stanza of 0
                // becomes 1.
                if (currentStz !in allowed && allowed.isNotEmpty()) {
                    sharedScreenModel.setStanza(allowed.first())
                }
                else if (currentStz== 0) {
                    sharedScreenModel.setStanza(1)
                }
            } finally {
                // Runs on normal end, early return, error or cancellation alike.
                sharedScreenModel.setParsing(false)
            }
        }
    }
}
