/*
 * Holds the playback and song-parsing state that several screens share, and exposes some of it as
 * read-only StateFlows. loadNewSong stops and releases any previous FMediaPlayer, resets the
 * playback flags, builds a new player with an end-of-file callback, then syncs its duration and
 * navigation. togglePlayPause and stopMidi keep _isPlay and _isPos opposite to each other. While a
 * song is parsed, addTUO fills a scratch list that doneTUOList publishes as one snapshot, and
 * getHairPins pairs the parsed dynamic markers into ranges.
 */
package unnamed

import cafe.adriel.voyager.core.model.ScreenModel
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.viewmodel.MidiMarkers

class SharedScreenModel(private val fileRepository: FileRepository) : ScreenModel {
    enum class ABModeState { IDLE, WAITING_FOR_A, WAITING_FOR_B, LOOP_ACTIVE }
    private val _dcDone = MutableStateFlow(false)                // Da Capo déjà effectué
    private val _dsDone = MutableStateFlow(false)                // Dal Segno déjà effectué

    private var _tuoList = MutableStateFlow<List<TimeUnitObject>>(emptyList())
    /**
     * Scratch buffer filled by addTUO and read by lastTUO while parsing; reset clears it, and
     * doneTUOList publishes a copy to _tuoList.
     */
    private val tempTimeUnitObjectList = mutableListOf<TimeUnitObject>()
    private val _searchTitle = MutableStateFlow("")
    private val _sourceModeState: MutableState<Boolean> = mutableStateOf(false)
    private val _isPendingHairPinOnEdit = MutableStateFlow(HairPinEditState(false, 0))
    private val _harmonyView = MutableStateFlow(false)
    private val _showMidiCtrl = MutableStateFlow(false)
    private val _expandedFAB = MutableStateFlow(false)
    private val _showSearchMenu = MutableStateFlow(false)
    /**
     * True while paused or stopped and false while playing; every write in this class sets it to
     * the inverse of _isPlay.
     */
    private val _isPos = MutableStateFlow(true)
    private val _isDragging = MutableStateFlow(false)
    private val _currentPos = MutableStateFlow(0f)
    val currentPos: StateFlow<Float> = _currentPos.asStateFlow()
    private val _duration = MutableStateFlow(0f)
    val duration: StateFlow<Float> = _duration.asStateFlow()
    private val _volumeLevel = MutableStateFlow(1f)
    /**
     * Stays false until the first togglePlayPause; until then updatePositionFromPartition does
     * nothing, so taps on the partition cannot seek.
     */
    private val _canUpdPositionFromPartition = MutableStateFlow(false)
    private val _tuoTimestamps = MutableStateFlow<List<Long>>(emptyList())
    private val _midiMarkersList = MutableStateFlow<List<MidiMarkers>>(emptyList())
    /**
     * -1 means no active entry; both loadNewSong and reset return to it.
     */
    private val _activeIndex = MutableStateFlow(-1)
    /**
     * A first value of -1 means no loop start; togglePlayPause checks it before rewinding to 0.
     */
    private val _loopingState = MutableStateFlow(LoopRange(-1, -1))
    private val _abModeState = MutableStateFlow(ABModeState.IDLE)

    private val _tuoEditState = MutableStateFlow<TUOEditState?>(null)
    val tuoEditState: StateFlow<TUOEditState?> = _tuoEditState.asStateFlow()

    /**
     * A non-null tuoEditState marks the editor as open; closeTUOEditor sets it back to null.
     */
    fun openTUOEditor(editState: TUOEditState) {

        _tuoEditState.value = editState
        println("nMrk = [" + editState.marker + "] template [" + editState.templateFragment + "]")
    }

    fun closeTUOEditor() {
        _tuoEditState.value = null
    }

    fun updateTUOEdit(new: TUOEditState) {

        _tuoEditState.value = new
    }

    fun updateFullTUOList(newList: List<TimeUnitObject>) {
        _tuoList.value = newList
    }

    /**
     * The old player is stopped and released before its reference is dropped, and the flags are
     * reset before the new player exists, so the callbacks never see the previous song's state.
     */
    fun loadNewSong(newMidiFile: String) {
        // Clean up any existing player
        _mediaPlayer?.stop()
        _mediaPlayer?.release()
        _mediaPlayer = null
        _isPos.value = true
        _isPlay.value = false
        _currentPos.value = 0f
        _dcDone.value = false
        _dsDone.value = false
        _sourceModeState.value = false
        updateActiveIndexByIndex(-1)

        // Initialize the player for the new file
        try {
            // If getFileName or the FMediaPlayer constructor throws, the catch only prints it and
            // _mediaPlayer stays null; every later player call here uses ?. and then does nothing.
            val midiFileName = fileRepository.getFileName(newMidiFile)
            println("Opening xx129 $midiFileName")
            // The end callback calls togglePlayPause first, which pauses the player and flips
            // _isPlay, and then rewinds the position and the grid, stops the player and clears the
            // Da Capo and Dal Segno flags.
            _mediaPlayer =
                FMediaPlayer(midiFileName, this,
                    onEndOfMidi = {
                        togglePlayPause()
                        _currentPos.value = 0f
                        seekToGrid(0)  // ← aussi remettre le grid à 0
                        _mediaPlayer?.stop()           // ← arrêt complet du MidiPlay
                        setDcDone(false)               // ← réinitialiser les flags
                        setDsDone(false)
                        println("fin de lecture du Midi $newMidiFile")
                        _mediaPlayer?.syncNavigationMonitor(this)
                    }
                )
            _mediaPlayer?.requestSync(this)

            // On synchronise la durée une fois le player prêt
            syncDurationFromPlayer()

            //  on synchronise le navigateur
            _mediaPlayer?.syncNavigationMonitor(this)

        } catch (e: Exception) {
            // Handle file not found or initialization failures
            println("Erreur d'ouverture de mediaPlayer : ${e.message} ")
        }
        // Runs even after the catch, so the message is printed when opening failed too.
        println("New media Player crée $newMidiFile")
    }

    fun togglePlayPause() {
        _canUpdPositionFromPartition.value = true
        // Also sets _canUpdPositionFromPartition, so partition seeking stays enabled from the
        // first toggle on.
        _mediaPlayer?.let { player ->
            if (_isPlay.value) {
                _isPlay.value = false
                _isPos.value = true
                player.pause()
            } else {
                _isPlay.value = true
                _isPos.value = false
                player.play()
                player.setVolume(_volumeLevel.value)
                // The explicit seek runs only when playback starts from position 0 and no loop
                // start is set.
                if (currentPos.value == 0f && _loopingState.value.first == -1) player.seekTo(0)
            }
        }
    }

    fun stopMidi() {
        _mediaPlayer?.let { player ->
            _isPlay.value = false
            _isPos.value = true
            player.pause()
        }
    }

    fun seekTo(pos: Float) {
        _currentPos.value = pos
        // The cast truncates, so 1234.9 is sent to the player as 1234 while _currentPos keeps the
        // fraction.
        _mediaPlayer?.seekTo(pos.toLong())
    }

    fun setDragging(dragState: Boolean) {
        _isDragging.value = dragState
    }

    fun setVolume(level: Float) {
        _volumeLevel.value = level
        _mediaPlayer?.setVolume(level)
    }

    /**
     * Charge/recharge la durée depuis le player.
     */
    fun syncDurationFromPlayer() {
        _mediaPlayer?.let { player ->
            val d = player.getDuration()
            // A non-positive duration, such as one from a player that is not ready, never
            // overwrites a known duration, and an unchanged value is not written again.
            if (d > 0f) {
                if (_duration.value != d) _duration.value = d
            }
        }
    }

    /**
     * Meant to be polled; the duration is refreshed on every call, the position only while
     * playing, and negative positions are ignored.
     */
    fun updateProgress() {
        _mediaPlayer?.let { player ->
            // Keep the duration in sync with the player
            val d = player.getDuration()
            if (d > 0f && _duration.value != d) {
                _duration.value = d
            }
            if (_isPlay.value) {
                val pos = player.getCurrentPosition()
                if (pos >= 0f) {
                    _currentPos.value = pos
                }
            }
        }
    }

    /**
     * Compose state that only updatePositionFromPartition writes, holding the last partition index
     * as a float.
     */
    var currentNoteIndex by mutableStateOf(0f)

    /**
     * Maps a row index to a time by proportion: index 5 of 20 rows with duration 60000 gives 0.25
     * × 60000 = 15000, which seekTo then applies; a totalRow of 0 is skipped instead of dividing
     * by zero.
     */
    fun updatePositionFromPartition(index: Int, totalRow: Int) {
        if (_canUpdPositionFromPartition.value) {
            val dur = _duration.value
            if (totalRow > 0) {
                currentNoteIndex = index.toFloat()
                val newPos = (currentNoteIndex / totalRow) * dur
                seekTo(newPos)
                println("Shared:196 currentNoteIndex $currentNoteIndex, Index $index et curret = ${_currentPos.value}")
            }
        }
    }

    private val _nextLabel = MutableStateFlow("")
    fun appendData(otherData: String) {
        // Concatenates, so repeated calls build up one growing label.
        _nextLabel.value += otherData
    }

    private val _measure = MutableStateFlow("")

    /**
     * Returns the UI toggles, transposition, loop, A-B mode, markers, search and parsing buffer to
     * their starting values before another song is parsed.
     */
    fun reset() {
        _showMidiCtrl.value = false
        _expandedFAB.value = false
        _showSearchMenu.value = false
        _sourceModeState.value = false
        _harmonyView.value = false
        _stanza.value = 0
        setTranspositionInterval(0)
        setTranspToC(0)
        setSilentDurBefr(0)
        updateLoopingState(0, 0)
        _abModeState.value = ABModeState.IDLE
        _midiMarkersList.value = emptyList()
        _tuoTimestamps.value = emptyList()
        _searchTitle.value = ""
        _isPendingHairPinOnEdit.value = HairPinEditState(false, 0)
        _activeIndex.value = -1
        tempTimeUnitObjectList.clear()
        resetGridCount()

    }

    fun lastTUO(): TimeUnitObject? {
        return tempTimeUnitObjectList.lastOrNull()
    }

    fun addTUO(newTUO: TimeUnitObject) {
        tempTimeUnitObjectList.add(newTUO)
    }

    /**
     * toList takes a copy, so addTUO calls made later do not change the published list.
     */
    fun doneTUOList() = run { _tuoList.value = tempTimeUnitObjectList.toList() }

    fun setMeasure(theMeasure: String) {
        _measure.value = theMeasure
    }

    private val _songTitle = MutableStateFlow("")
    fun setSongTitle(theTitle: String) {
        _songTitle.value = theTitle
    }

    private val _isParsing = MutableStateFlow(false)
    val isParsing: StateFlow<Boolean> = _isParsing.asStateFlow()

    fun setParsing(parsing: Boolean) {
        _isParsing.value = parsing
    }

    private val _stanza = MutableStateFlow(0)
    fun setStanza(theStanza: Int) {
        // If syncNavigationMonitor throws NumberFormatException, the stanza falls back to 0.
        try {
            _stanza.value = theStanza
            _mediaPlayer?.syncNavigationMonitor(this)
        } catch (e: java.lang.NumberFormatException) {
            _stanza.value = 0
        }
    }

    private val _songKey = MutableStateFlow("")
    fun setSongKey(theSongKey: String) {
        _songKey.value = theSongKey
    }

    private val _transposeTo = MutableStateFlow("")
    fun setTransposeTo(key: String) {
        _transposeTo.value = key
    }

    private val _transposeAsIf = MutableStateFlow("")
    fun setTransposeAsIf(key: String) {
        _transposeAsIf.value = key
    }


    private val _songAuthor = MutableStateFlow("")
    fun setSongAuthor(theSongAuthor: String) {
        _songAuthor.value = theSongAuthor
    }

    private val _songComposer = MutableStateFlow("")
    fun setSongComposer(theSongComposer: String) {
        _songComposer.value = theSongComposer
    }

    private val _songRhythm = MutableStateFlow("")
    fun setSongRhythm(theSongRhythm: String) {
        _songRhythm.value = theSongRhythm
    }

    private val _nbStanzas = MutableStateFlow(0)
    fun setNbStanzas(nbStanzas: Int) {
        _nbStanzas.value = nbStanzas
    }

    private var _playlist = MutableStateFlow<List<String>>(emptyList())
    fun setPlaylist(thePlaylist: List<String>) {
        _playlist.value = thePlaylist
    }

    private var _hasMarker = MutableStateFlow<Boolean>(false)

    fun setHasMarker(theHasMarker: Boolean) {
        _hasMarker.value = theHasMarker

    }
    /**
     * Pairs each dynamic start marker with the nearest later end marker, where an end is a tag
     * ending in "=" after trimming.
     */
    fun getHairPins(): List<HairPinData> {
        val allMarkers = _midiMarkersList.value

        val starts = allMarkers
            .filter { it.marker.any { tag -> isStartToken(tag) } }
            .sortedBy { it.gridIndex }

        val ends = allMarkers
            .filter { it.marker.any { tag -> tag.trim().endsWith("=") } }
            .sortedBy { it.gridIndex }
            .toMutableList()

        val pins = mutableListOf<HairPinData>()

        for (start in starts) {
            val startGrid = start.gridIndex ?: continue
            val startTag = start.marker.firstOrNull { isStartToken(it) } ?: continue
            // '<' is checked first, so a tag containing both "<" and "dim" counts as a crescendo;
            // a start tag with neither symbol is skipped without consuming an end.
            val symbol = when {
                startTag.contains("<") || startTag.contains("cres", ignoreCase = true) -> '<'
                startTag.contains(">") || startTag.contains("dim", ignoreCase = true) -> '>'
                else -> continue
            }

            // An unmatched start closes four grid cells later
            val matchingEnd = ends.firstOrNull { (it.gridIndex ?: 0) > startGrid }
            matchingEnd?.let { ends.remove(it) }

            // Example: with starts at 2 and 5 and one end at 8, start 2 takes 8 and start 5, left
            // unmatched, ends at 9.
            val endGrid = matchingEnd?.gridIndex ?: (startGrid + 4)
            pins.add(HairPinData(symbol, startGrid, endGrid))
        }

        return pins
    }

    private val _isPlay = MutableStateFlow(false)

    private var _nextPlayed = MutableStateFlow<Int>(0)
    fun playNext() {
        // Wraps around the playlist: index 2 of 3 songs moves to 0; with an empty playlist the
        // integer modulo throws ArithmeticException; the new song then starts at stanza 1.
        _nextPlayed.value = (_nextPlayed.value + 1) % _playlist.value.size
        setStanza(1)
    }

    /**
     * get throws IndexOutOfBoundsException when the playlist is shorter than _nextPlayed + 1, for
     * example when it is empty.
     */
    fun currentPlayed(): String = _playlist.value.get(_nextPlayed.value)

}
