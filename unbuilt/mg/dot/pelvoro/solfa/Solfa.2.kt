/*
 * Builds a list of TimeUnitObject values, one for each template, from parsed solfa state:
 * templates, per-voice note lists, stanza lyrics and per-voice markers. Each template character
 * moves the note and lyric cursors forward. It then adds notes, lyrics, blanks or markers for
 * every voice. Each finished object is passed to publishTimeUnit on the Main dispatcher. The
 * method then calls itself for the next template. Once the templates run out, the whole
 * accumulator is handed to sharedScreenModel. The load methods reset the shared model first and
 * then parse the current path.
 */
package mg.dot.pelvoro.solfa

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.SaveSettings
import unnamed.SharedScreenModel

class Solfa(
    private val sharedScreenModel: SharedScreenModel
) {
    // This class parse solfa-notation into a TimeUnitObject object.


    // State holders
    private val templates = mutableListOf<PTemplate>()
    /**
     * Each entry is one voice, and its list index is the voice number used in the add calls.
     */
    private val voiceNotes = mutableListOf<POneVoiceNote>()
    /**
     * Consumed in order through nextLIndex, one stanza entry for each ungrouped note or bracketed
     * group.
     */
    private val stanzaLyrics = mutableListOf<POneStanzaLyrics>()
    /**
     * Keyed first by voice index and then by note index, and looked up each time a note is
     * emitted.
     */
    private val voiceMarkers = mutableMapOf<Int, MutableMap<Int, String>>()

    // Main index to keep count in the string manipulations
    private var nextTIndex = -1
    /**
     * Each cursor starts at -1 and is incremented before it is read, so the first use reads index
     * 0.
     */
    private var nextNIndex = -1
    private var nextLIndex = -1
    /**
     * While this is true, notes inside brackets share the single lyric consumed at the opening
     * bracket.
     */
    private var inGroup = false

    //---------------------------- Parser
    suspend fun nextTimeUnitObject(
        accumulator: MutableList<TimeUnitObject>
    ) {
        // The previous unit supplies the key chain and is also passed to the new object's
        // constructor.
        val prev = accumulator.lastOrNull()
        nextTIndex++
        if (templates.getOrNull(nextTIndex) == null) {
            // This is the end of the recursion, reached once nextTIndex passes the last template.
            sharedScreenModel.updateFullTUOList(accumulator)
            return
        }
        val currTemplate = templates[nextTIndex]
        val currTimeUnitObject = TimeUnitObject(currTemplate, prev, voiceNotes.size)
        if (prev == null) {
            // The first unit starts from the song key, and every later unit starts from the
            // previous unit's transposeOldKey.
            currTimeUnitObject.oldKey = sharedScreenModel.songKey.value
        } else {
            currTimeUnitObject.oldKey = prev.transposeOldKey
        }
        val tArray = currTemplate.template.toCharArray()
        var n = '0'
        tArray.forEachIndexed { tIndex, char ->
            when (char) {
                '(', '[' -> {
                    // For "(d r)", one lyric is consumed at "(", and the d and r that follow
                    // consume none.
                    nextLIndex++
                    if (stanzaLyrics.size > nextLIndex) {
                        currTimeUnitObject.addLyrics(stanzaLyrics[nextLIndex])
                    }
                    inGroup = true
                }
                ')', ']' -> inGroup = false
                'D', 'd' , 'R', 'r',
                'M', 'm', 'F', 'f',
                'S', 's', 'L', 'l',
                'T', 't' -> {
                    // A single note index is shared by all voices, so the n-th note letter reads
                    // entry n of every voice.
                    nextNIndex++
                    if (!inGroup) {
                        nextLIndex++
                        if (stanzaLyrics.size > nextLIndex) {
                            currTimeUnitObject.addLyrics(stanzaLyrics[nextLIndex])
                        }
                    }
                    voiceNotes.forEachIndexed { voice, pOneVoiceNote ->
                        currTimeUnitObject.addNote(voice, pOneVoiceNote.oneVoiceNote, nextNIndex, n)
                        voiceMarkers[voice]?.get(nextNIndex)?.let {
                            currTimeUnitObject.addVoiceMarker(voice, it)
                        }
                    }
                    n = '0'
                }
                'Z', 'z', 'w' -> {
                    // Blanks for z, Z and w are added to every voice, using the template character
                    // itself.
                    voiceNotes.forEachIndexed { voice, _ ->
                        currTimeUnitObject.addBlank(voice, char)
                    }
                }
                '.', ',' -> {
                    // 1. Check if all voices are silent to source character index 'nextNIndex' in voiceNote object.
                    val allVoicesAreSilent = voiceNotes.indices.all { v ->
                        isSilent(noteAt(this, v, nextNIndex))
                    }
                    // 2. Check if the previous char is z or Z.
                    val prevChar = tArray.getOrNull(tIndex - 1)
                    val prevIsExplicitZ = prevChar?.lowercaseChar() == 'z'
                    // 3. If all are silent and prev char is not z,
                    //    then skip add marker.
                    if (allVoicesAreSilent && !prevIsExplicitZ) {
                        // For example, ".", with every voice silent at this index and the previous
                        // character "m", adds no marker. After "z" the marker is kept.
                        return@forEachIndexed
                    }
                    if (currTimeUnitObject.tuNotes.isEmpty()) {
                        // If no note has been added to this unit yet, the marker attaches to the
                        // unit instead of to a voice.
                        currTimeUnitObject.addMarker(char)
                        return@forEachIndexed
                    }
                    voiceNotes.forEachIndexed { v, _ ->
                        // 1. Index 0 always passes.
                        val passRule = v == 0 || run {
                            // 2. Skip voices whose current and next notes are both silent.
                            if (isSilent(noteAt(this, v,nextNIndex)) &&
                                isSilent(noteAt(this, v, nextNIndex+1))
                            ) false else true
                        }
                        // A voice other than 0 is skipped only when both its current note and its
                        // next note are silent.
                        if (passRule) currTimeUnitObject.addMarkerForVoice(char, v)
                    }
                }
                '-' -> {
                    val prev = tArray.getOrNull(tIndex - 1)
                    val next = tArray.getOrNull(tIndex + 1)
                    // In ".-," the dash becomes a space. Everywhere else it stays "-".
                    val charToInsert = if (prev == '.' && next == ',') ' ' else '-'

                    voiceNotes.forEachIndexed { voice, _ ->
                        val noteToCheck = voiceNotes
                            .getOrNull(voice)?.oneVoiceNote
                            ?.getOrNull(nextNIndex)?.note
                            ?.trim()?.lowercase()
                        // For voices after 0, a missing, empty or z-starting note at the current
                        // index produces a 'z' blank instead.
                        val mustBeZ = voice != 0 &&
                                (noteToCheck.isNullOrEmpty() ||
                                        noteToCheck.startsWith("z"))
                        if (mustBeZ) {
                            currTimeUnitObject.addBlank(voice, 'z')
                        } else currTimeUnitObject.addBlank(voice, charToInsert)
                    }
                }
            }
        }
        // Publishing switches to Main, and parsing of the next template resumes afterwards.
        withContext(Dispatchers.Main) {
            publishTimeUnit(accumulator, currTimeUnitObject)
        }
        // The recursion goes one level deeper for each template, so the call depth grows with the
        // template count.
        nextTimeUnitObject(accumulator)
    }

    //---------------------------- Main entry point
    fun loadSolfa() {
        // The path is read before reset is called and is then handed to parse.
        val path = sharedScreenModel.currentPlayed()
        sharedScreenModel.reset()
        parse(path)
    }

    fun loadNextInPlaylist() {
        val list = sharedScreenModel.playlist.value
        // When the playlist is empty, nothing is loaded.
        if (list.isNotEmpty()) {
            sharedScreenModel.playNext()
            loadSolfa()
        }
    }

    fun loadFile() {
        // Each call creates a new scope. With SupervisorJob, a failing child does not cancel the
        // scope, and the scope is also passed into loadFileTask.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val setting = SaveSettings()
        scope.launch { loadFileTask(setting, this@Solfa, scope) }
    }

    fun resetShared() {
        sharedScreenModel.reset()
    }

}
