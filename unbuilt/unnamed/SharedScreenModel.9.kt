/*
 * Holds the screen-shared state of a score player as StateFlows: the score grid, the file drawer
 * and playlist, the highlighted grid index, the A/B loop state and the MIDI markers. Callers push
 * timestamps, positions and raw markers in through update methods, and the screens read the
 * read-only flows. Playlist navigation combines the active playlist, the drawer items and the
 * active file path. A/B selection snaps raw grid indices to beat blocks derived from the measure
 * string. Marker finalisation rewrites raw MIDI markers against the current grid list.
 */
package unnamed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.viewmodel.MidiMarkers

class SharedScreenModel : ScreenModel {

    /**
     * Only the number before "/" is read. While this is empty or not numeric, the A/B snapping
     * falls back to 4.
     */
    private val _measure = MutableStateFlow("")
    private val _stanza = MutableStateFlow(0)
    
    /**
     * The first element is dropped both by getTotalGridCount and by marker finalisation, so grid
     * indices count from the second element.
     */
    private var _tuoList = MutableStateFlow<List<TimeUnitObject>>(emptyList())
    private val _drawerItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    /**
     * Eager sharing in screenModelScope keeps this filtered list current from construction, so
     * getPlaylistItemByOffset can read its value synchronously.
     */
    private val playlistItems = _drawerItems.map { items ->
        items.filter { it is DrawerItem.file && it.isOBJ() }
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    private val _activePlaylist = MutableStateFlow<List<ActivePlaylistSong>>(emptyList())
    private val _activeFilePathFlow = MutableStateFlow("")
    private val _isPlay = MutableStateFlow(false)
    val isPlay = _isPlay.asStateFlow()
    val isPos = isPlay
    val isDragging = _isDragging.asStateFlow()
    val currentPos = _currentPos.asStateFlow()
    val duration = _duration.asStateFlow()
    val volumeLevel = _volumeLevel.asStateFlow()
    val isPlayMid = _isPlayMid.asStateFlow()
    val canUpdPositionFromPartition = _canUpdPositionFromPartition.asStateFlow()

    private val _dcDone = MutableStateFlow(false)
    val dcDone = _dcDone.asStateFlow()

    private val _dsDone = MutableStateFlow(false)
    val dsDone = _dsDone.asStateFlow()
    
    /**
     * Values are microseconds; updateActiveIndex scales milliseconds by 1000 before comparing.
     */
    private val _tuoTimestamps = MutableStateFlow<List<Long>>(emptyList())
    val tuoTimestamps = _tuoTimestamps.asStateFlow()

    private val _midiMarkersList = MutableStateFlow<List<MidiMarkers>>(emptyList())
    val midiMarkersList = _midiMarkersList.asStateFlow()

    private val _activeIndex = MutableStateFlow(1)
    val activeIndex = _activeIndex.asStateFlow()

    private val _loopingState = MutableStateFlow(LoopRange(-1, -1))
    val loopingState  = _loopingState.asStateFlow()

    private val _abModeState = MutableStateFlow<ABModeState>(ABModeState.IDLE)
    val abModeState = _abModeState.asStateFlow()


    fun updateTimestamps(list: List<Long>) {
        _tuoTimestamps.value = list
    }

    fun seekToTimestamp(micros: Long) {
        // Integer division truncates: for example, 1_500_999 µs seeks to 1500 ms.
        _mediaPlayer?.seekTo(micros / 1000) // _mediaPlayer utilise des millisecondes
    }

    /**
     * Active playlist songs without a drawer item at the same path are dropped. A non-blank
     * current path also matches by suffix in either direction. mod wraps both ways: with 3 items,
     * index 0 and offset -1 gives 2. An unmatched path yields the first item; an empty list yields
     * null.
     */
    fun getPlaylistItemByOffset(offset: Int): DrawerItem? {
        val active = _activePlaylist.value
        val all = _drawerItems.value
        val items = if (active.isNotEmpty()) active.mapNotNull { s -> all.find { it.path == s.path } } else playlistItems.value
        val currentPath = _activeFilePathFlow.value
        if (items.isEmpty()) return null
        val currentIndex = items.indexOfFirst {
            it.path == currentPath || (currentPath.isNotBlank() && (it.path.endsWith(currentPath) || currentPath.endsWith(it.path)))
        }
        return if (currentIndex != -1) {
            val targetIndex = (currentIndex + offset).mod(items.size)
            items[targetIndex]
        } else items.firstOrNull()
    }

    fun getNextPlaylistItemPath(): String? = getPlaylistItemByOffset(1)?.path
    fun getPrevPlaylistItemPath(): String? = getPlaylistItemByOffset(-1)?.path
    fun getCurrentGridData(): GridTUOData = GridTUOData(_measure.value, _tuoList.value, _stanza.value)

    /**
     * Picks the last timestamp not after the position: with [0, 500000, 1000000] and 700 ms
     * (700000 µs), index 1. With no such timestamp, -1 is stored as 0.
     */
    fun updateActiveIndex(currentPosMs: Long) {
        val currentPosMicros = currentPosMs * 1000
        val index = _tuoTimestamps.value.indexOfLast { it <= currentPosMicros }
        if (_activeIndex.value != index) {
            _activeIndex.value = index.coerceAtLeast(0)
        }
    }

    /**
     * Unlike updateActiveIndex, -1 is kept here; anything lower is clamped to -1.
     */
    fun updateActiveIndexByIndex(index: Int) {
        val newIndex = index.coerceAtLeast(-1)
        if (_activeIndex.value != newIndex) {
            _activeIndex.value = newIndex
        }
    }

    /**
     * The highlight moves to point A before the range is published.
     */
    fun updateLoopingState(a: Int, b: Int) {
        updateActiveIndexByIndex(a)
        _loopingState.value = LoopRange(a, b)
    }

    /**
     * Pausing happens first, so playback never continues across a mode change. Only IDLE leads
     * forward, to WAITING_FOR_A; every other state returns to IDLE, and an active loop is also
     * cleared on the player.
     */
    fun toggleABSelectionMode() {
        // Pause playback before changing the selection mode.
        if (_isPlay.value) {
            togglePlayPause()
        }

        _abModeState.value = when (_abModeState.value) {
            ABModeState.IDLE -> ABModeState.WAITING_FOR_A
            ABModeState.WAITING_FOR_A, ABModeState.WAITING_FOR_B -> ABModeState.IDLE
            ABModeState.LOOP_ACTIVE -> {
                getMediaPlayer()?.clearLoop()
                ABModeState.IDLE
            }
        }
    }

    fun setABModeState(state: ABModeState) {
        _abModeState.value = state
    }

    /**
     * Blocks are 3 wide for measures 3, 6, 9 and 12, 4 wide for 2, 4, 8 and 10, and 2 wide
     * otherwise. Example: "6/8" with raw 7 gives 7 - 1 = 6.
     */
    fun calculateSmartPointA(rawPointA: Int): Int {
        val measure = _measure.value.substringBefore("/").toIntOrNull() ?: 4
        val multiple = when (measure) {
            3, 6, 9, 12 -> 3
            2, 4, 8, 10 -> 4
            else -> 2
        }
        // Shift left to the beginning of the current incomplete or complete block.
        return rawPointA - (rawPointA % multiple)
    }

    fun calculateSmartPointB(rawPointB: Int): Int {
        val measure = _measure.value.substringBefore("/").toIntOrNull() ?: 4
        val multiple = when (measure) {
            3, 6, 9, 12 -> 3
            2, 4, 8, 10 -> 4
            else -> 2
        }
        
        // Snaps B to the nearest block end (multiple - 1 modulo multiple), with ties going
        // backward. With multiple 4: raw 9 gives back 2 and forward 2, so 7; raw 10 gives back 3
        // and forward 1, so 11; raw 0 gives -1, coerced to 0.
        val incompleteCount = rawPointB % multiple
        val shiftBackward = incompleteCount + 1
        val shiftForward = multiple - 1 - incompleteCount
        
        return if (shiftBackward <= shiftForward) {
            (rawPointB - incompleteCount - 1).coerceAtLeast(0)
        } else {
            rawPointB + (multiple - 1 - incompleteCount)
        }
    }

    private val _gridCount = MutableStateFlow(0)
    val gridCount = _gridCount.asStateFlow()
    /**
     * Plain counter with no bounds; descGridCount can drive it negative.
     */
    fun addGridCount(nbGrid: Int) { _gridCount.value += nbGrid }
    fun descGridCount(nbGrid: Int) { _gridCount.value -= nbGrid }
    fun resetGridCount() { _gridCount.value = 0 }

    fun seekToGrid(gridIndex: Int) {
        _mediaPlayer?.seekToGrid(gridIndex)
    }

    fun getFullMarkers():List<MidiMarkers>{
        return _midiMarkersList.value
    }
    fun setDcDone(state:Boolean) { _dcDone.value = state }
    fun setDsDone(state:Boolean) { _dsDone.value = state }

    fun dcDoneFlag(): Boolean = _dcDone.value
    fun dsDoneFlag(): Boolean = _dsDone.value

    fun getTotalGridCount(): Int {
        // Returns the total number of grid columns in the current partition.
        return _tuoList.value.drop(1).size - 1
    }

    fun parseMarkers(rawText: String): List<String> = mg.dot.pelvoro.solfa.parseMarkers(rawText)

    fun updateAndFinalizeMidiData(rawList: List<MidiMarkers>) {

        // On récupère la liste plate et synchronisée de la partition
        val tuos = _tuoList.value.drop(1)
        // A case-insensitive search over every text of every marker. It decides below whether end
        // markers move past trailing dashes.
        val hasDCDS = rawList.any { markers -> markers.marker.any { it.contains(Regex("D\\.?C\\.?|D\\.?S\\.?", RegexOption.IGNORE_CASE)) } }

        val finalizedList = rawList.map { markers ->
            var currentMarker = markers
            // Shared by all texts of one marker, so the last text that moves it wins; a null index
            // becomes 0.
            var newGridindex = markers.gridIndex ?: 0
            val newMarkerList = mutableListOf<String>()

            markers.marker.forEach {
                val currentGrid = markers.gridIndex?:0
                val isNearEnd = currentGrid >= tuos.size - 2 //indice marqueur bign ao fin
                val trimmed = it.trim()
                // Without IGNORE_CASE and as whole-string matches, only exact forms such as "D.C."
                // or "DC" qualify, whereas hasDCDS also accepts lowercase.
                val isDC = trimmed.matches(Regex("D\\.?C\\.?"))
                val isDS = trimmed.matches(Regex("D\\.?S\\.?"))
                val isFarany = trimmed.matches(Regex("^(fine|fin|farany|end)$", RegexOption.IGNORE_CASE))

                val isDSFin = trimmed.contains(Regex("D\\.?S\\.?", RegexOption.IGNORE_CASE)) &&
                        trimmed.contains(Regex("(fine|fin|farany|end)", RegexOption.IGNORE_CASE))
                
                val isRit = Regex("rit\\.?|ritard\\.?|ritenuto\\.?|ritardando", RegexOption.IGNORE_CASE)
                val isRall = Regex("rall\\.?|rallent\\.?|rallentando", RegexOption.IGNORE_CASE)
                val isMeasure = trimmed.matches(Regex("^(\\d+/\\d+)", RegexOption.IGNORE_CASE)) // Matches "4/4", "3/2", etc.

                // targetIndex : dernier index qui suit le marqueur et ne contient que des tirets
                var targetIndex = currentGrid
                // Extends over following entries whose second note prints as "―": from grid 5,
                // with dashes at 6 and 7 but not 8, the target is 7.
                for (k in (currentGrid + 1) until tuos.size) {
                    if (tuos.getOrNull(k)?.tuNotes?.getOrNull(1)?.toString() == "―") {
                        targetIndex = k
                    } else {
                        break
                    }
                }

                when {
                    isDSFin -> {
                        newGridindex = targetIndex
                        newMarkerList.add(trimmed) // u garde D.S. al Fine
                    }
                    isFarany -> {
                        // An end mark is moved past held dashes only when a D.C. or D.S. exists
                        // somewhere in the list.
                        newGridindex = if (hasDCDS) targetIndex else currentGrid
                        newMarkerList.add("Farany")
                    }
                    isDC -> {
                        newGridindex = targetIndex
                        newMarkerList.add(trimmed) // u garde D.C.
                    }
                    isDS -> {
                        newGridindex = targetIndex
                        newMarkerList.add(trimmed) // u garde tsara
                    }
                    // Tempo changes keep their grid index and record the extended end in
                    // targetIndex instead.
                    isRit.containsMatchIn(it) -> {
                        currentMarker = currentMarker.copy(targetIndex = targetIndex)
                        newMarkerList.add("Ritenuto")
                    }
                    isRall.containsMatchIn(it) -> {
                        currentMarker = currentMarker.copy(targetIndex = targetIndex)
                        newMarkerList.add("Rallentando")
                    }
                    isMeasure -> {
                        newGridindex = targetIndex
                        newMarkerList.add(trimmed)
                    }
                    else -> {
                        // Unrecognised text is kept untrimmed.
                        newMarkerList.add(it)
                    }
                }
            }

            currentMarker.copy(gridIndex = newGridindex, marker = newMarkerList)
        }

        // Update the state with the smart data
        _midiMarkersList.value = finalizedList

        println("Markers finalisés et mis à jour : ${finalizedList.size} ${finalizedList.joinToString(", ")}")
    }


    /**
     * toggleABSelectionMode never produces WAITING_FOR_B or LOOP_ACTIVE; those are reached only
     * through setABModeState.
     */
    enum class ABModeState {
        IDLE,
        WAITING_FOR_A,
        WAITING_FOR_B,
        LOOP_ACTIVE
    }
}
