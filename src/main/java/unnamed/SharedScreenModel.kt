/*
 * Keeps the state that several screens share, as StateFlows and Compose State: song metadata, the
 * drawer list of songs with its derived views (bundled, public folder, search results, quick
 * playlist, favorites), named playlists stored as JSON in the public folder, the active playlist
 * with its stanza limits, and the MIDI player with A–B looping and markers. Derived flows are
 * built with combine or map plus stateIn on screenModelScope, so they recompute when _drawerItems,
 * the path lists or the active playlist change. Playlist methods read playlists.json, change it,
 * write it back, then refresh names, raw playlists and the selected text. Player methods keep
 * _isPlay, _isPos and _currentPos in step with the FMediaPlayer that loadNewSong creates, and init
 * calls loadItems once every property exists.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.russhwolf.settings.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.GridTUOData
import mg.dot.pelvoro.data.PlaylistSongEntry
import mg.dot.pelvoro.data.PlaylistSongUi
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.data.PlaylistWithSongs
import mg.dot.pelvoro.data.PlaylistsFile
import mg.dot.pelvoro.data.getCombinedList
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.ui.ThemeDefaults
import mg.dot.pelvoro.ui.findMatchingSong
import mg.dot.pelvoro.ui.parseRawTextToEntries
import mg.dot.pelvoro.ui.parseVerses
import mg.dot.pelvoro.ui.toColorOrDefault
import mg.dot.pelvoro.viewmodel.MidiMarkers
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

// Screen-wide state shared by the views: labels, song metadata, playlists, favorites,
// stanzas, search, the player and the editor modes.
class SharedScreenModel(val fileRepository: FileRepository) : ScreenModel {

    /**
     * symbol is '<' or '>' as chosen in hairPins; startGrid and endGrid are grid indexes of the
     * marker list, endGrid being the matched end marker or startGrid + 4.
     */
    data class HairPinData(val symbol: Char, val startGrid: Int, val endGrid: Int)
    /**
     * Written only through setPendingHairPin; reset puts it back to not pending at grid 0.
     */
    data class HairPinEditState(val isPending: Boolean = false, val gridIndex: Int = 0)

    /**
     * (-1, -1) means no loop; togglePlayPause tests first == -1 before rewinding, and reset
     * restores this value.
     */
    data class LoopRange(val first: Int = -1, val second: Int = -1)

    /**
     * Both fields null by default; showPlaylistQRCode fills them, and hideQRCode or toggling the
     * QR code off sets the whole value back to null.
     */
    data class QRData(
        val playlistName: String? = null,
        val rawText: String? = null
    )

    /**
     * Returned by addSongToPlaylist; alreadyPresent is true when the path was already in the
     * target playlist, in which case nothing is written to disk.
     */
    data class AddToPlaylistResult(
        val playlistName: String,
        val alreadyPresent: Boolean
    )

    /**
     * One page per active playlist song, built by playlistPages: title falls back to the path when
     * no drawer item matches, and stanzas is the list of stanzas to show.
     */
    data class PlaylistPage(
        val path: String,
        val songTitle: String = "",
        val stanzas: List<Int> = emptyList()
    )

    /**
     * toggleABSelectionMode moves IDLE to WAITING_FOR_A and every other state back to IDLE;
     * WAITING_FOR_B and LOOP_ACTIVE are reached only through setABModeState.
     */
    enum class ABModeState {
        IDLE,
        WAITING_FOR_A,
        WAITING_FOR_B,
        LOOP_ACTIVE
    }

    /**
     * appendData concatenates onto this label instead of replacing it.
     */
    private val _nextLabel = MutableStateFlow("Next ...")
    val nextLabel: StateFlow<String> = _nextLabel.asStateFlow()

    private val _prevLabel = MutableStateFlow("Prev ...")
    val prevLabel: StateFlow<String> = _prevLabel.asStateFlow()

    private val _loadFile = MutableStateFlow("Load ...")
    val loadFile: StateFlow<String> = _loadFile.asStateFlow()

    private val _measure = MutableStateFlow("")
    val measure: StateFlow<String> = _measure.asStateFlow()

    private val _songTitle = MutableStateFlow("")
    val songTitle: StateFlow<String> = _songTitle.asStateFlow()

    /**
     * 0 until setFileContent, startPlaylist or setStanza sets a stanza; reset puts it back to 0.
     */
    private val _stanza = MutableStateFlow(0)
    val stanza: StateFlow<Int> = _stanza.asStateFlow()

    private val _songKey = MutableStateFlow("")
    val songKey: StateFlow<String> = _songKey.asStateFlow()

    private val _transposeTo = MutableStateFlow("")
    val transposeTo: StateFlow<String> = _transposeTo.asStateFlow()

    private val _transposeAsIf = MutableStateFlow("")
    val transposeAsIf: StateFlow<String> = _transposeAsIf.asStateFlow()

    private val _songAuthor = MutableStateFlow("")
    val songAuthor: StateFlow<String> = _songAuthor.asStateFlow()

    private val _songComposer = MutableStateFlow("")
    val songComposer: StateFlow<String> = _songComposer.asStateFlow()

    private val _songRhythm = MutableStateFlow("")
    val songRhythm: StateFlow<String> = _songRhythm.asStateFlow()

    /**
     * Stanza count of the open song; setFileContent sets it to 0 on a new song until setNbStanzas
     * runs, and playlistStanzas, allowedStanzas and playlistPages read it.
     */
    private val _nbStanzas = MutableStateFlow<Int>(0)
    val nbStanzas: StateFlow<Int> = _nbStanzas.asStateFlow()


    /**
     * Flat time-unit list of the open song; totalGridCount and updateAndFinalizeMidiData skip its
     * first element with drop(1). Filled by doneTUOList or updateFullTUOList.
     */
    private var _tuoList = MutableStateFlow<List<TimeUnitObject>>(emptyList())
    val tuoList: StateFlow<List<TimeUnitObject>> = _tuoList.asStateFlow()

    /**
     * Separate from the named playlists: playNext and currentPlayed walk this list using
     * _nextPlayed as the index.
     */
    private var _playlist = MutableStateFlow<List<String>>(emptyList())
    val playlist: StateFlow<List<String>> = _playlist.asStateFlow()

    private var _nextPlayed = MutableStateFlow(0)
    val nextPlayed: StateFlow<Int> = _nextPlayed.asStateFlow()


    /**
     * Buffer that addTUO appends to and doneTUOList publishes into _tuoList as a copy; reset
     * clears it, so the buffer must be filled again before the next doneTUOList.
     */
    val tempTimeUnitObjectList = mutableListOf<TimeUnitObject>()

    private var _hasMarker = MutableStateFlow(false)
    val hasMarker: StateFlow<Boolean> = _hasMarker.asStateFlow()

    private val _songBorderColor = MutableStateFlow(Color.Transparent)
    val songBorderColor: StateFlow<Color> = _songBorderColor.asStateFlow()

    private val _hasSongBorder = MutableStateFlow(false)
    val hasSongBorder: StateFlow<Boolean> = _hasSongBorder.asStateFlow()

    /**
     * Name of the active playlist or null; setPlaylistActive keeps _hasSongBorder true exactly
     * when this is non-null.
     */
    private val _playlistActive = MutableStateFlow<String?>(null)
    val playlistActive: StateFlow<String?> = _playlistActive.asStateFlow()

    private val _searchTitle = MutableStateFlow("")
    val searchTitle: StateFlow<String> = _searchTitle.asStateFlow()

    /**
     * Source list for internalItems, externalItems, playlistItems, favItems, playlistsUi,
     * playlistPages and filteredSongs; loadItems fills it.
     */
    private val _drawerItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val drawerItems: StateFlow<List<DrawerItem>> = _drawerItems.asStateFlow()

    /**
     * Platform settings store; isFullScreen and voice_instrument are read and written here.
     */
    val prefs: Settings = provideSettings()


    private val _currentBpmFlow = MutableStateFlow<Float>(120f)
    val currentBpmFlow: StateFlow<Float> = _currentBpmFlow.asStateFlow()

    private val _optimColGrid = MutableStateFlow<Int>(0)
    private val optimColNbGrid: StateFlow<Int> = _optimColGrid.asStateFlow()

    private val _internalItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    private val _externalItems = MutableStateFlow<List<DrawerItem>>(emptyList())

    /**
     * Lazily starts on the first collection and then keeps running in screenModelScope; until a
     * collector appears, value stays the empty initial list.
     */
    val internalItems: StateFlow<List<DrawerItem>> = _drawerItems.map { items -> buildInternalItems(items) }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    /**
     * Items are re-sorted on every drawer change; File.lastModified returns 0 for a path that does
     * not exist, so such items sort last.
     */
    val externalItems: StateFlow<List<DrawerItem>> = _drawerItems.map { items -> buildExternalItems(items) }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    /**
     * Beats-per-measure value, 4 until setMeasureInt changes it.
     */
    private val _measureInt = MutableStateFlow(4)
    val measureInt: StateFlow<Int> = _measureInt.asStateFlow()
    private val _silentDurationBefore = MutableStateFlow<Int>(0)
    val silentDurationBefore: StateFlow<Int> = _silentDurationBefore.asStateFlow()


    /**
     * The filename (without directory) used for the app-specific playlists file.
     */
    internal val playlistFilename = "playlists.json"
    /**
     * Paths of the quick playlist, kept in order; toPlaylist and the move methods change it and
     * save it as "playlist".
     */
    private val _playlistPaths = MutableStateFlow<List<String>>(emptyList())

    /**
     * Started eagerly, so getPlaylistItemByOffset can read the resolved items without a collector;
     * a stored path with no drawer item yields no entry.
     */
    private val playlistItems: StateFlow<List<DrawerItem>> =
        combine(_playlistPaths, _drawerItems) { paths, all ->
            buildPlaylistItems(paths, all)
        }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    private val _playlistItems = MutableStateFlow<List<DrawerItem>>(emptyList())

    private val _favItems = MutableStateFlow<List<DrawerItem>>(emptyList())

    private val favoriteFilename = "favoris.json"

    /**
     * Paths of favorite songs, toggled by toFavorite and loaded from "favoris" by
     * loadPlaylistFromDisk.
     */
    private val _favoritePaths = MutableStateFlow<List<String>>(emptyList())

    val favItems: StateFlow<List<DrawerItem>> =
        combine(_favoritePaths, _drawerItems) { paths, all ->
            buildFavItems(paths, all)
        }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Playlist keys of playlists.json in file order; the default selection is the name of the
     * sample playlist that loadPlaylists writes into an empty file.
     */
    val playlistNames = MutableStateFlow<List<String>>(emptyList())
    val selectedPlaylist = MutableStateFlow("Dimanche Matin")

    /**
     * Editor text of the selected playlist in the form "chant" or "chant:1,3", entries joined by
     * "; ", built by selectPlaylist.
     */
    val currentPlaylistRawText = MutableStateFlow("")

    val playlistSectionExpanded = MutableStateFlow(false)
    val expandedPlaylistNames = MutableStateFlow<Set<String>>(emptySet())
    /**
     * One PlaylistWithSongs per key of every map in playlists.json, refreshed by
     * refreshAllPlaylists after each write.
     */
    private val _playlistsRaw = MutableStateFlow<List<PlaylistWithSongs>>(emptyList())

    private val _playlistsUi = MutableStateFlow<List<PlaylistUi>>(emptyList())

    /**
     * Pairs each stored song entry with its drawer item (or null) so the views can show titles;
     * recomputed when either the file data or the drawer list changes.
     */
    val playlistsUi: StateFlow<List<PlaylistUi>> =
        combine(_playlistsRaw, _drawerItems) { raw, all -> buildPlaylistsUi(raw, all) }
            .stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Songs of the playlist being played, set by startPlaylist and emptied by clearActivePlaylist;
     * it decides stanza limits, borders and next/previous order.
     */
    private val _activePlaylist = MutableStateFlow<List<ActivePlaylistSong>>(emptyList())

    /**
     * Flow copy of _activeFilePath, so the combined flows can react to the open file;
     * setFileContent writes both.
     */
    private val _activeFilePathFlow = MutableStateFlow("")

    private val _playlistStanzas = MutableStateFlow<List<Int>>(emptyList())

    private val _allowedStanzas = MutableStateFlow<List<Int>>(emptyList())

    /**
     * Example: entry stanzas [3, 1, 3, 7] with nb = 4 give [1, 3]; values outside 1..nb are
     * dropped. With no matching entry, or nb = 0 before setNbStanzas runs, the result is empty.
     */
    val playlistStanzas: StateFlow<List<Int>> = combine(_activePlaylist, _activeFilePathFlow, _nbStanzas) { active, path, nb ->
        val entry = active.find { samePath(it.path, path) }
        entry?.stanzas?.filter { it in 1..nb }?.distinct()?.sorted() ?: emptyList()
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Example: no playlist stanzas and nb = 3 give [1, 2, 3]; nb = 0 gives [1]. The list is
     * ascending in both cases, which nextAllowedStanza and prevAllowedStanza rely on.
     */
    val allowedStanzas: StateFlow<List<Int>> = combine(playlistStanzas, _nbStanzas) { playlistStanzas, nb ->
        buildAllowedStanzas(playlistStanzas, nb)
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * JSON renderer with defaults used across the app for encoding/decoding
     *
     * - ignoreUnknownKeys = true: keeps parsing forward-compatible if the JSON
     * gains new properties. Otherwise the parser would throw an exception when it
     * encounters a field that isn't present in our data classes.
     *
     * - prettyPrint = true: produces readable JSON so files are easier to inspect.
     */
    internal val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        // encodeDefaults writes properties even when they equal their declared default value.
        encodeDefaults = true
    }

    /**
     * Started eagerly on screenModelScope, so the value follows the drawer list and the search text
     * even before a view collects it.
     */
    val filteredSongs: StateFlow<List<DrawerItem>> = combine(drawerItems, searchTitle) { items: List<DrawerItem>, title: String ->
        buildFilteredSongs(items, title)
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Text of the open song, set together with its path by setFileContent.
     */
    private var _fileContent = mutableStateOf<String?>(null)
    val fileContent: State<String?> = _fileContent


    private var _isQRCodeVisible = mutableStateOf(false)
    val isQRCodeVisible: State<Boolean> = _isQRCodeVisible
    private var _qrData = mutableStateOf<QRData?>(null)
    val qrData: State<QRData?> = _qrData

    /**
     * Toggled by toggleSourceMode; reset and loadNewSong turn it off.
     */
    private var _sourceModeState = mutableStateOf<Boolean>(false)
    val sourceModeState: State<Boolean> = _sourceModeState

    private var _isPendingHairPinOnEdit = MutableStateFlow(HairPinEditState())
    val isPendingHairPinOnEdit: StateFlow<HairPinEditState> = _isPendingHairPinOnEdit.asStateFlow()
    private var _modeEditor = MutableStateFlow<Boolean>(false)
    val modeEditor: StateFlow<Boolean> = _modeEditor

    private var _createMode = MutableStateFlow<Boolean>(false)
    val createMode: StateFlow<Boolean> = _createMode

    private var _harmonyView = MutableStateFlow<Boolean>(false)
    val harmonyView: StateFlow<Boolean> = _harmonyView

    /**
     * Read once from prefs when the model is built; toggleFullScreen keeps the flow and the stored
     * value in step afterwards.
     */
    private var isFullScreenV = prefs.getBoolean("isFullScreen", false)

    private var _isFullScreen = MutableStateFlow<Boolean>(isFullScreenV)
    val isFullScreen: StateFlow<Boolean> = _isFullScreen.asStateFlow()

    /**
     * Public MutableStateFlow: setTranspositionInterval and direct writes both change it; reset
     * puts it back to 0.
     */
    val transpositionInterval = MutableStateFlow(0)

    val transpToCInt = MutableStateFlow(0)


    /**
     * One cleaned syllable string per time unit, in the flattened measure order used by
     * updateSyllablesFromList.
     */
    private var _synchronizedSyllables = MutableStateFlow<List<String>>(emptyList())
    val synchronizedSyllables: StateFlow<List<String>> = _synchronizedSyllables.asStateFlow()

    /**
     * Compose State view of the open file path; getQrCodeContent and reloadActiveFile read it, and
     * an empty string means no file is open.
     */
    private var _activeFilePath = mutableStateOf<String>("")
    val activeFilePath: State<String> = _activeFilePath

    private var _showMidiCtrl = MutableStateFlow<Boolean>(false)
    val showMidiCtrl: StateFlow<Boolean> = _showMidiCtrl.asStateFlow()

    private var _expandedFAB = MutableStateFlow<Boolean>(false)
    val expandedFAB: StateFlow<Boolean> = _expandedFAB.asStateFlow()

    // Contrôle la visibilité du menu de recherche
    private var _showSearchMenu = MutableStateFlow<Boolean>(false)
    val showSearchMenu: StateFlow<Boolean> = _showSearchMenu.asStateFlow()

    private val _missingMetadataModalMessage = MutableStateFlow<String?>(null)
    val missingMetadataModalMessage: StateFlow<String?> =
        _missingMetadataModalMessage.asStateFlow()

    /**
     * Held in Compose state so composables reading mediaPlayer recompose when loadNewSong replaces
     * it; null before the first load and after a failed one, which makes every player call below a
     * no-op.
     */
    private var _mediaPlayer: FMediaPlayer? by mutableStateOf(null)

    val mediaPlayer: FMediaPlayer?
        get() = _mediaPlayer

    /**
     * _isPlay and _isPos are set as opposites by togglePlayPause and stopMidi: _isPos is true
     * while paused or stopped.
     */
    private var _isPlay = MutableStateFlow<Boolean>(false)
    val isPlay: StateFlow<Boolean> = _isPlay.asStateFlow()

    private var _isPos = MutableStateFlow<Boolean>(true)
    val isPos: StateFlow<Boolean> = _isPos.asStateFlow()

    private var _isDragging = MutableStateFlow<Boolean>(false)
    val isDragging: StateFlow<Boolean> = _isDragging.asStateFlow()

    /**
     * Position in the unit the player's seekTo takes, milliseconds according to seekToTimestamp;
     * updateProgress refreshes it only while playing.
     */
    private var _currentPos = MutableStateFlow<Float>(0.0f)
    val currentPos: StateFlow<Float> = _currentPos.asStateFlow()

    private var _duration = MutableStateFlow<Float>(0.0f)
    val duration: StateFlow<Float> = _duration.asStateFlow()

    /**
     * Reapplied to the player on every play and on setVolume.
     */
    private var _volumeLevel = MutableStateFlow<Float>(0.8f)
    val volumeLevel: StateFlow<Float> = _volumeLevel.asStateFlow()

    private var _isPlayMid = MutableStateFlow<Boolean>(false)
    val isPlayMid: StateFlow<Boolean> = _isPlayMid.asStateFlow()

    // --- MIDI POSITION UPDATE TRACKER ---
    private var _canUpdPositionFromPartition = MutableStateFlow(false)
    val canUpdPositionFromPartition: StateFlow<Boolean> = _canUpdPositionFromPartition.asStateFlow()

    /**
     * Set through setDcDone and setDsDone; loadNewSong and the end-of-playback callback clear
     * both.
     */
    private var _dcDone = MutableStateFlow(false)
    val dcDone: StateFlow<Boolean> = _dcDone.asStateFlow()

    private var _dsDone = MutableStateFlow(false)
    val dsDone: StateFlow<Boolean> = _dsDone.asStateFlow()

    /**
     * Start time of each time unit in microseconds; updateActiveIndex converts the millisecond
     * position before comparing.
     */
    private var _tuoTimestamps = MutableStateFlow<List<Long>>(emptyList())
    val tuoTimestamps: StateFlow<List<Long>> = _tuoTimestamps


    /**
     * Markers after updateAndFinalizeMidiData has moved them to their final grid; hairPins and
     * fullMarkers read this list.
     */
    private var _midiMarkersList = MutableStateFlow<List<MidiMarkers>>(emptyList())
    val midiMarkersList: StateFlow<List<MidiMarkers>> = _midiMarkersList

    /**
     * Index of the highlighted time unit; -1 means none, as set by reset and loadNewSong.
     */
    private var _activeIndex = MutableStateFlow(-1)
    val activeIndex: StateFlow<Int> = _activeIndex.asStateFlow()

    private var _loopingState = MutableStateFlow(LoopRange())
    val loopingState: StateFlow<LoopRange> = _loopingState.asStateFlow()
    private var _abModeState = MutableStateFlow<ABModeState>(ABModeState.IDLE)
    val abModeState: StateFlow<ABModeState> = _abModeState.asStateFlow()
    /**
     * Running total changed by addGridCount, descGridCount and resetGridCount, with no floor at 0.
     */
    private var _gridCount = MutableStateFlow<Int>(0)
    val gridCount: StateFlow<Int> = _gridCount.asStateFlow()
    // Indique la syllabe en cours d'édition
    private val _tuoEditState = MutableStateFlow<TUOEditState?>(null)
    val tuoEditState: StateFlow<TUOEditState?> = _tuoEditState.asStateFlow()


    private var _isParsing = MutableStateFlow(false)
    val isParsing: StateFlow<Boolean> = _isParsing.asStateFlow()


    /**
     * _nbStanzas is read, not combined, so the pages are rebuilt only when the active playlist or
     * the drawer list changes, using the count at that moment. Example: a song with no stanzas
     * while nb = 3 gets [1, 2, 3]; with nb = 0 it gets [1].
     */
    val playlistPages: StateFlow<List<PlaylistPage>> = combine(_activePlaylist, _drawerItems) { activeSongs, allItems ->
        activeSongs.map { activeSong ->
            val matchedItem = allItems.find { samePath(it.path, activeSong.path) }

            val title = matchedItem?.title ?: activeSong.path
            val stzs = if (activeSong.stanzas.isEmpty()) {
                val nb = _nbStanzas.value.takeIf { it > 0 } ?: 1
                (1..nb).toList()
            } else {
                activeSong.stanzas.sorted()
            }

            PlaylistPage(activeSong.path, title, stzs)
        }
    }.stateIn(screenModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, emptyList())

    /**
     * Reads the current value and discards it; the eager stateIn above already keeps the value up
     * to date.
     */
    internal fun updatePlaylistPages() {
        this.playlistPages.value
    }

    private val _activePageIndex = MutableStateFlow(0)
    val activePageIndex: StateFlow<Int> = _activePageIndex.asStateFlow()

    // Définit la playlist active ; la bordure n'est affichée que si une playlist est active
    fun setPlaylistActive(playlistName: String?) {
        _playlistActive.value = playlistName
        if (playlistName != null) {
            _hasSongBorder.value = true
        } else {
            _hasSongBorder.value = false
        }
    }

    /**
     * bpmFlow below is the read-only view of this value.
     */
    fun setBpmFlow(newBpm: Float) {
        _currentBpmFlow.value = newBpm
    }

    val bpmFlow: StateFlow<Float>
        get() = currentBpmFlow

    /**
     * optimColGrid below is the public read-only view; the backing flow is private.
     */
    fun setOptimColGrid(nbGrid: Int) {
        _optimColGrid.value = nbGrid
    }

    val optimColGrid: StateFlow<Int>
        get() = optimColNbGrid

    fun setMeasureInt(measure: Int) { _measureInt.value = measure }
    fun setSilentDurBefr(silent: Int) { _silentDurationBefore.value = silent }

    fun togglePlaylistSection() {
        playlistSectionExpanded.value = !playlistSectionExpanded.value
    }

    /** Expand/collapse une playlist individuelle */
    fun togglePlaylistExpanded(name: String) {
        val current = expandedPlaylistNames.value
        // Adds the name if absent and removes it if present; the new Set replaces the old one so
        // collectors see the change.
        expandedPlaylistNames.value = if (name in current) current - name else current + name
    }

    /**
     * Recharge _playlistsRaw depuis le fichier de playlists du dossier public de l'application.
     * Fichier absent ou vide : la liste est vidée.
     */
    internal suspend fun refreshAllPlaylists() {
        // Runs on the IO dispatcher; a missing or blank file empties the list, while a read or
        // decode error is printed and leaves the previous list unchanged.
        withContext(Dispatchers.IO) {
            try {
                val folder = fileRepository.getAppPublicFolder()
                val file   = File(folder, playlistFilename)
                if (!file.exists() || file.readText().isBlank()) {
                    _playlistsRaw.value = emptyList()
                    return@withContext
                }
                val data = jsonFormat.decodeFromString(
                    PlaylistsFile.serializer(), file.readText()
                )
                // Each map may hold several keys; every key becomes its own PlaylistWithSongs, in
                // file order.
                _playlistsRaw.value = data.playlist.flatMap { map ->
                    map.entries.map { (name, songs) -> PlaylistWithSongs(name, songs) }
                }
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    /**
     * Active les chansons ayant un chemin, place la strophe sur la plus petite
     * strophe de la première chanson (1 par défaut) et retourne son chemin.
     */
    fun startPlaylist(songs: List<ActivePlaylistSong>): String? {
        // Songs with a blank path are dropped before anything else, so an all-blank list behaves
        // like an empty one.
        val valid = songs.filter { it.path.isNotBlank() }
        _activePlaylist.value = valid
        // The selected playlist becomes the active one, so its songs get the playlist border.
        setPlaylistActive(selectedPlaylist.value.takeIf { valid.isNotEmpty() })
        val first = valid.firstOrNull()
        if (first != null) {
            // Example: first song stanzas [4, 2] sets stanza 2; no stanzas sets 1. With no valid
            // song the stanza is left unchanged and null is returned.
            _stanza.value = if (first.stanzas.isNotEmpty()) first.stanzas.sorted().first() else 1
        }
        return first?.path
    }

    /** Vide la playlist active */
    fun clearActivePlaylist() {
        _activePlaylist.value = emptyList()
    }

    /** Deux chemins non vides sont identiques, ou l'un se termine par l'autre */
    private fun samePath(a: String, b: String): Boolean =
        a.isNotBlank() && b.isNotBlank() && (a == b || a.endsWith(b) || b.endsWith(a))

    /** Songs bundled with the app (paths "assets://…"). */
    private fun buildInternalItems(items: List<DrawerItem>): List<DrawerItem> =
        items.filter { it.path.startsWith("assets://") }

    /** Songs of the public folder, the most recently modified first. */
    private fun buildExternalItems(items: List<DrawerItem>): List<DrawerItem> =
        items.filter { !it.path.startsWith("assets://") }.sortedByDescending { File(it.path).lastModified() }

    /** Drawer items of the stored paths, in stored order; a path with no drawer item is skipped. */
    private fun buildPlaylistItems(paths: List<String>, all: List<DrawerItem>): List<DrawerItem> =
        paths.mapNotNull { p -> all.find { samePath(it.path, p) } }

    /**
     * Favorites resolve their paths exactly like the quick playlist, keeping stored order and
     * skipping paths with no drawer item.
     */
    private fun buildFavItems(paths: List<String>, all: List<DrawerItem>): List<DrawerItem> =
        buildPlaylistItems(paths, all)

    /**
     * Each stored entry is paired with the first drawer item whose path matches by samePath, or
     * null when none does.
     */
    private fun buildPlaylistsUi(raw: List<PlaylistWithSongs>, all: List<DrawerItem>): List<PlaylistUi> =
        raw.map { pl -> PlaylistUi(pl.name, pl.entries.map { e -> PlaylistSongUi(e, all.find { samePath(it.path, e.path) }) }) }

    /** The playlist's stanzas for this song if it has any, else every stanza 1..nb (at least 1). */
    private fun buildAllowedStanzas(playlistStanzas: List<Int>, nb: Int): List<Int> =
        playlistStanzas.ifEmpty { (1..nb.coerceAtLeast(1)).toList() }

    /**
     * Keeps the drawer items for which DrawerItem.matchesQuery(title) holds, in drawer order.
     */
    private fun buildFilteredSongs(items: List<DrawerItem>, title: String): List<DrawerItem> =
        items.filter { it.matchesQuery(title) }

    /**
     * allowedStanzas is ascending, so the first value above current is the next one. Example: [1,
     * 3] with current 1 gives 3, with current 3 gives null.
     */
    fun nextAllowedStanza(current: Int): Int? = allowedStanzas.value.firstOrNull { it > current }
    fun prevAllowedStanza(current: Int): Int? = allowedStanzas.value.lastOrNull  { it < current }

    /**
     * Loads all playlists from disk. If the expected file does not exist or is
     * blank, the method creates a small default file containing a sample playlist.
     *
     * After reading (or creating) the playlists file, it updates the `playlistNames`
     * MutableStateFlow so the UI can observe and render the list of playlists, and
     * then delegates to `selectPlaylist(...)` to make sure the UI displays a
     * sensible selected playlist and its songs.
     */
    suspend fun loadPlaylists() {
        // Any exception, including a decode error, is printed and leaves the names, raw playlists
        // and selection as they were.
        try {
            val publicFolder = fileRepository.getAppPublicFolder()
            val playlistsFile = File(publicFolder, playlistFilename)
            // If file is missing or empty, write a sample.
            if (!playlistsFile.exists() || playlistsFile.readText().isBlank()) {
                // Sample content written only when the file is missing or blank; the first entry
                // has no stanzas, so all its stanzas are shown.
                val demoJson = PlaylistsFile(
                    listOf(
                        mapOf(
                            "Dimanche Matin" to listOf(
                                PlaylistSongEntry(1, "ews77", "assets://ews-77.txt", emptyList()),
                                PlaylistSongEntry(2, "ffpm77", "assets://ffpm-77.txt", listOf(1, 2, 3, 4)),
                                PlaylistSongEntry(3, "ffpm78", "assets://ffpm-78.txt", listOf(2)),
                            )
                        )
                    )
                )
                playlistsFile.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), demoJson))
            }
            // The file is read again, so the sample just written is parsed the same way as an
            // existing file.
            val json = playlistsFile.readText()
            if (json.isBlank()) return
            val parsed = jsonFormat.decodeFromString(PlaylistsFile.serializer(), json)
            // Extract just the playlist keys
            val names = parsed.playlist.flatMap { it.keys }
            playlistNames.value = names
            // Refreshes the raw playlists before the selection, so playlistsUi already holds the
            // new data when the selected text changes.
            refreshAllPlaylists()

            if (names.isEmpty()) return

            // Keep a selected playlist if it still exists, otherwise pick first one.
            val selected = if (selectedPlaylist.value in names) selectedPlaylist.value else names.first()
            selectPlaylist(selected)
        } catch (e: Exception) {
            e.printStackTrace()
            // If any failure happens we keep the app usable (UI can still show an empty list).
        }
    }

    /**
     * Select the given playlist and load its songs into `currentPlaylistRawText`.
     * If the playlist doesn't exist in the stored data the text is set empty.
     */
    suspend fun selectPlaylist(name: String) {
        // The selection changes even if the file is missing; in that case currentPlaylistRawText
        // keeps its previous text.
        selectedPlaylist.value = name
        try {
            val publicFolder = fileRepository.getAppPublicFolder()
            val playlistsFile = File(publicFolder, playlistFilename)
            if (!playlistsFile.exists()) return

            val parsed = jsonFormat.decodeFromString(PlaylistsFile.serializer(), playlistsFile.readText())
            // find the map that contains the requested playlist key
            val songsEntry = parsed.playlist.firstOrNull { it.containsKey(name) }
            val songs = songsEntry?.get(name) ?: emptyList()

            // Convert structured entries into the simple textual representation the UI editor expects:
            // "chant" or "chant:1,3" (see selectPlaylistLabel), e.g. "ews77; ffpm77:1,2,3,4".
            val rawText = songs.joinToString("; ") { entry -> selectPlaylistLabel(entry) }
            currentPlaylistRawText.value = rawText
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Create a new playlist with the given name and persist the change to disk.
     * If a playlist with the same name already exists, this method does nothing.
     */
    suspend fun createPlaylist(newName: String) {
        // A missing or blank file starts from an empty structure, so the first playlist can be
        // created from nothing.
        try {
            val publicFolder = fileRepository.getAppPublicFolder()
            val playlistsFile = File(publicFolder, playlistFilename)
            // Load existing or start with an empty structure
            val current: PlaylistsFile = if (playlistsFile.exists() && playlistsFile.readText().isNotBlank()) {
                jsonFormat.decodeFromString(PlaylistsFile.serializer(), playlistsFile.readText())
            } else {
                PlaylistsFile(emptyList())
            }

            // If name already exists, do nothing
            if (current.playlist.any { it.containsKey(newName) }) return

            val newList = current.playlist.toMutableList()
            // Add the newly created playlist as a map key with an empty song list
            newList.add(mapOf(newName to emptyList()))
            val newFile = PlaylistsFile(newList)
            playlistsFile.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), newFile))

            // Refresh UI
            loadPlaylists()
            // select the newly created playlist
            selectPlaylist(newName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Delete a playlist by name from the JSON file and update the UI.
     */
    fun deletePlaylist(playlistName: String) {
        // Runs in screenModelScope on IO and returns at once; the names, selection and text change
        // later, once the write has finished.
        screenModelScope.launch(Dispatchers.IO) {
            try {
                val folder = fileRepository.getAppPublicFolder()
                val file = File(folder, playlistFilename)
                if (!file.exists() || file.readText().isBlank()) return@launch

                val currentData = jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
                // filterNot drops every whole map that holds the key, so other playlists stored in
                // the same map are removed with it.
                val updatedList = currentData.playlist.filterNot { map -> playlistName in map }

                file.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), PlaylistsFile(updatedList)))

                expandedPlaylistNames.value = expandedPlaylistNames.value - playlistName

                // loadPlaylists would return early on an empty name list without touching the
                // selection, so this branch clears the selection and text itself.
                if (updatedList.isEmpty()) {
                    playlistNames.value = emptyList()
                    selectedPlaylist.value = ""
                    currentPlaylistRawText.value = ""
                    refreshAllPlaylists()
                } else {
                    loadPlaylists()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Rename a playlist key in the JSON file and update the UI.
     */
    suspend fun renamePlaylist(oldName: String, newName: String) {
        try {
            val folder = fileRepository.getAppPublicFolder()
            val file = File(folder, playlistFilename)
            if (!file.exists() || file.readText().isBlank()) return

            val currentData = jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
            // The map holding oldName is replaced by a one-key map with the same songs, keeping
            // its position in the list; other keys of that map are not carried over.
            val updatedList = currentData.playlist.map { map ->
                if (oldName in map) {
                    val songs = map[oldName] ?: emptyList()
                    mapOf(newName to songs)
                } else {
                    map
                }
            }

            file.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), PlaylistsFile(updatedList)))

            // Update expanded state
            expandedPlaylistNames.value = expandedPlaylistNames.value.map { if (it == oldName) newName else it }.toSet()

            loadPlaylists()
            selectPlaylist(newName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Save raw text of a playlist back to the JSON file.
     */
    suspend fun savePlaylist(playlistName: String, rawText: String) {
        withContext(Dispatchers.IO) {
            // Delegates to the package-level savePlaylist function on the IO dispatcher, passing
            // this model.
            unnamed.savePlaylist(rawText = rawText, playlistName = playlistName, model = this@SharedScreenModel)
        }
    }

    suspend fun addSongToPlaylist(
        songTitle: String,
        path: String,
        stanzas: List<Int> = emptyList()
    ): AddToPlaylistResult? = withContext(Dispatchers.IO) {
        try {
            val appFolder = fileRepository.getAppPublicFolder()
            val file = File(appFolder, playlistFilename)

            val data = if (file.exists() && file.readText().isNotBlank()) {
                jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
            } else {
                PlaylistsFile(playlist = emptyList())
            }

            // Without a selection, use the first existing playlist, then a default name.
            val targetName = selectedPlaylist.value.ifBlank {
                data.playlist.firstNotNullOfOrNull { it.keys.firstOrNull() } ?: "Ma playlist"
            }

            // -1 when the target playlist does not exist yet; it is then appended as a new map.
            val index = data.playlist.indexOfFirst { it.containsKey(targetName) }
            val currentSongs = if (index != -1) data.playlist[index][targetName] ?: emptyList() else emptyList()

            // The duplicate check compares paths exactly, not with samePath.
            if (currentSongs.any { it.path == path }) return@withContext AddToPlaylistResult(targetName, true)

            val drawerItem = drawerItems.value.find { it.path == path }
            // A drawer item with the same path supplies the title, so the stored title matches the
            // drawer.
            val canonicalTitle = drawerItem?.title ?: songTitle
            // Order is count + 1: a playlist with 2 songs gives the new song number 3.
            val newEntry = PlaylistSongEntry(currentSongs.size + 1, canonicalTitle, path, stanzas)
            val updatedPlaylistMap = mapOf(targetName to (currentSongs + newEntry))

            val updatedPlaylists = if (index >= 0) {
                // The map at index is replaced by a one-key map, so other keys that shared that
                // map are not kept.
                data.playlist.toMutableList().apply { this[index] = updatedPlaylistMap }
            } else {
                data.playlist.toMutableList() + updatedPlaylistMap
            }

            file.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), PlaylistsFile(updatedPlaylists)))
            // Names are set from the data just written instead of reading the file again.
            playlistNames.value = updatedPlaylists.flatMap { it.keys }
            selectPlaylist(targetName)
            refreshAllPlaylists()
            AddToPlaylistResult(targetName, false)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Looks in playlistsUi, so the answer follows the last refreshAllPlaylists; a path matches
     * either the stored entry path or its resolved drawer path exactly.
     */
    fun isSongInSelectedPlaylist(path: String): Boolean {
        val current = selectedPlaylist.value
        val pl = playlistsUi.value.find { it.name == current } ?: return false
        return pl.songs.any { it.entry.path == path || it.item?.path == path }
    }

    /**
     * A missing file returns at once; a blank file fails to decode and the exception is printed.
     */
    suspend fun removeSongFromPlaylist(playlistName: String, path: String) = withContext(Dispatchers.IO) {
        try {
            val folder = fileRepository.getAppPublicFolder()
            val file = File(folder, playlistFilename)
            if (!file.exists()) return@withContext

            val currentData = jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
            val updatedList = currentData.playlist.map { map ->
                if (map.containsKey(playlistName)) {
                    // Every entry whose path equals the given path is removed; the other playlists
                    // are written back unchanged.
                    mapOf(playlistName to (map[playlistName] ?: emptyList()).filterNot { it.path == path })
                } else map
            }

            file.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), PlaylistsFile(updatedList)))

            refreshAllPlaylists() // 1. D'abord la liste globale

            // 2. Ensuite seulement, on met à jour la vue actuelle
            selectPlaylist(playlistName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun saveItToDisk(list: List<String>, name: String) {
        // The write runs in a coroutine, so this returns before the file is saved; the
        // package-level saveItToDisk does the writing.
        screenModelScope.launch { unnamed.saveItToDisk(list, name, fileRepository) }
    }

    /**
     * Toggles the path: a present path is removed, an absent one appended at the end, and the list
     * is saved as "playlist".
     */
    fun toPlaylist(path: String) {
        val current = _playlistPaths.value.toMutableList()
        if (current.contains(path)) current.remove(path) else current.add(path)
        _playlistPaths.value = current
        saveItToDisk(current, "playlist")
    }

    fun moveUp(index: Int) {
        // Index 0 is ignored; an index beyond the list end makes removeAt throw.
        if (index > 0) {
            val current = _playlistPaths.value.toMutableList()
            val item = current.removeAt(index)
            current.add(index - 1, item)
            _playlistPaths.value = current
            saveItToDisk(current, "playlist")
        }
    }

    fun moveToTop(index: Int) {
        // No bounds check: an index outside the list makes removeAt throw, and index 0 leaves the
        // order as it is.
        val current = _playlistPaths.value.toMutableList()
        val item = current.removeAt(index)
        current.add(0, item)
        _playlistPaths.value = current
        saveItToDisk(current, "playlist")
    }

    // Descend l'élément d'un cran dans la playlist
    fun moveDown(index: Int) {
        val current = _playlistPaths.value.toMutableList()
        // The last index is ignored because there is no item below it.
        if (index < current.size - 1) {
            val item = current.removeAt(index)
            current.add(index + 1, item)
            _playlistPaths.value = current
            saveItToDisk(current, "playlist")
        }
    }

    // Indique si le chemin figure dans la playlist
    fun isInPlaylist(path: String): Boolean = _playlistPaths.value.contains(path)


    /**
     * Same toggle as toPlaylist, saved as "favoris".
     */
    fun toFavorite(path: String) {
        val current = _favoritePaths.value.toMutableList()
        if (current.contains(path)) current.remove(path) else current.add(path)
        _favoritePaths.value = current
        saveItToDisk(current, "favoris")
    }

    fun loadItems() {
        // The drawer load and the two path loads run as separate coroutines with no order between
        // them; the combined flows resolve paths whenever either side arrives.
        screenModelScope.launch { _drawerItems.value = getCombinedList(fileRepository) }

        loadPlaylistFromDisk("favoris")
        loadPlaylistFromDisk("playlist")
    }

    private fun loadPlaylistFromDisk(name: String) {
        screenModelScope.launch {
            val message: String
            try {
                // Playlists and favourites are read from "<name>.json" in the public folder
                // through the repository, not from playlists.json, which holds the named
                // playlists.
                val tFilePath = "${fileRepository.getAppPublicFolder()}/$name.json"
                val jsonString = fileRepository.readFileContent(tFilePath)
                // A blank file sets nothing, so the previous paths stay in place.
                if (jsonString.isNotBlank()) {
                    // Removes the JSON syntax and splits on commas. Example:
                    // {"playlist":["a.txt","b.txt"]} yields a.txt and b.txt. This holds only for
                    // paths with no comma, bracket, brace or double quote, since those are removed
                    // or split on.
                    val cleaned = jsonString
                        .replace("{\"$name\":", "")
                        .replace("}", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace("\"", "")

                    val paths = cleaned.split(",")
                        .map { it.trim() }
                        .filter { it.isNotBlank() } // On filtre juste le vide
                    when (name) {
                        "playlist" -> _playlistPaths.value = paths
                        "favoris" -> _favoritePaths.value = paths
                    }
                    message = "${name.replaceFirstChar { it.uppercase() }} chargée : ${paths.size} chants"
                    println(message)
                }
            } catch (e: Exception) {
                println("Erreur lors du chargement de la $name : ${e.message}")
            }
        }
    }

    /**
     * The Boolean is true when a playlist with that name already exists, ignoring case; then
     * nothing is saved. Otherwise the second value is the first song to open, or null when no
     * entry matched or a step failed.
     */
    suspend fun loadPlaylistFromQrCode(playlistName: String, rawText: String): Pair<Boolean, String?> {
        return withContext(Dispatchers.IO) {
            try {
                val existing = playlistNames.value.find { it.equals(playlistName, ignoreCase = true) }
                if (existing != null) {
                    return@withContext true to null
                }

                savePlaylist(playlistName, rawText)

                selectPlaylist(playlistName)

                val entries = parseRawTextToEntries(rawText)
                // Entries whose query matches no drawer song are dropped, so the started playlist
                // can be shorter than the text.
                val songs = entries.mapNotNull { entry ->
                    val item = findMatchingSong(entry.query, drawerItems.value)
                    if (item != null) {
                        // A null verse list becomes empty, meaning every stanza of that song is
                        // allowed.
                        ActivePlaylistSong(item.path, parseVerses(entry.verseStr)?.sorted() ?: emptyList())
                    } else {
                        null
                    }
                }

                val firstPath = startPlaylist(songs)

                false to firstPath

            } catch (e: Exception) {
                e.printStackTrace()
                false to null
            }
        }
    }

    fun toggleQRCodeVisibility() {
        _isQRCodeVisible.value = !_isQRCodeVisible.value
        // Hiding the QR code also drops its data, so a later toggle back on shows no playlist.
        if (!_isQRCodeVisible.value) _qrData.value = null
    }

    fun showPlaylistQRCode(playlistName: String, rawText: String) {
        _qrData.value = QRData(playlistName, rawText)
        _isQRCodeVisible.value = true
        // The MIDI controls are hidden while the QR code is on screen.
        _showMidiCtrl.value = false
    }

    fun hideQRCode() {
        _isQRCodeVisible.value = false
        _qrData.value = null
    }

    fun setPendingHairPin(isPending: Boolean, gridIdx: Int = 0) {
        _isPendingHairPinOnEdit.value = HairPinEditState(isPending, gridIdx)
    }

    fun toggleEditorMode(enabled: Boolean) {
        _modeEditor.value = enabled
    }

    fun toggleCreateMode(state: Boolean) {
        _createMode.value = state
    }

    fun toggleHarmonyMode(enabled: Boolean) {
        _harmonyView.value = enabled
    }

    fun toggleFullScreen(enabled: Boolean) {
        _isFullScreen.value = enabled
        // Stored in prefs, so the mode is restored when the model is created again.
        prefs.putBoolean("isFullScreen", enabled)
    }

    fun setTranspositionInterval(interval: Int) {
        transpositionInterval.value = interval
    }

    fun setTranspToC(count: Int) {
        transpToCInt.value = count
    }

    fun updateSyllablesFromList(measures: List<List<TimeUnitObject>>, stanzaNumber: Int) {
        // Removes every run of "digits." groups. Example: syllables ["1.ma", "2.3.re"] for one
        // unit become "ma re".
        val REGEX_CLEAN_PREFIX = Regex("(\\d+\\.)+")

        var absoluteIndex = 0 // Compteur global

        // On traite les mesures dans l'ordre, et les TimeUnitObject dans chaque mesure
        // On garde le même nombre d'éléments
        val processedSyllables = measures.flatten().map { tuo ->
            val rawSyllablesList = tuo.getSingleSyllable(stanzaNumber)

            // On nettoie et on fusionne la liste en un seul String
            val processedSyllable = rawSyllablesList.joinToString(" ") { it.replace(REGEX_CLEAN_PREFIX, "") }

            absoluteIndex++
            processedSyllable
        }

        _synchronizedSyllables.value = processedSyllables
    }

    fun setFileContent(content: String?, path: String) {
        val previousPath = _activeFilePathFlow.value
        // isNewSong is true for the first file, since a blank previous path never matches.
        val isNewSong = !samePath(previousPath, path)

        _fileContent.value = content
        _activeFilePath.value = path
        _activeFilePathFlow.value = path

        val active = _activePlaylist.value
        // Cherche si ce morceau existe dans l'ensemble de la playlist active
        val entry = active.firstOrNull { samePath(it.path, path) }

        // The old song's count no longer applies; it stays 0 until the parser calls setNbStanzas.
        if (isNewSong) {
            _nbStanzas.value = 0
        }

        // Example: a playlist entry with stanzas [3, 2] starts at 2. Without entry stanzas, a new
        // song or a stanza of 0 or less starts at 1, and reopening the same song keeps the current
        // stanza.
        if (entry != null && entry.stanzas.isNotEmpty()) {
            _stanza.value = entry.stanzas.sorted().first()
        } else if (isNewSong || _stanza.value <= 0) {
            _stanza.value = 1
        }

        val availableColors = ThemeDefaults.availableColors
        availableColors.forEach { colorHex ->
            colorHex.toColorOrDefault(Color.Gray)
        }

        // The border is recoloured only for songs of the active playlist, with a random theme
        // colour at 60% alpha; other songs leave the border flags as they were.
        if (_playlistActive.value != null) {
            val inPlaylist = active.any { samePath(it.path, path) }
            if (inPlaylist) {
                val playlistColors = ThemeDefaults.availableColors.map { hex ->
                    hex.toColorOrDefault(Color.Gray)
                }
                val randomColor = playlistColors.random().copy(alpha = 0.6f)
                _songBorderColor.value = randomColor
                _hasSongBorder.value = true
            }
        }
    }

    /** Parses the open file again (e.g. once the TUO editor has closed); with no open file, nothing. */
    fun reloadActiveFile(solfaScreenModel: SolfaScreenModel) {
        _activeFilePath.value.takeIf { it.isNotBlank() }?.let { solfaScreenModel.loadFromFile(it) }
    }

    fun toggleSourceMode() {
        _sourceModeState.value = !_sourceModeState.value
    }

    fun getQrCodeContent(): State<String?> {
        // A new State is built on each call and never updated afterwards; it is null with no open
        // file, and otherwise carries only the URL-encoded file name, with both "/" and "\"
        // directories removed.
        return mutableStateOf(_activeFilePath.value.takeIf { it.isNotBlank() }?.let {
            // Encode un Deep Link : on enlève le chemin pour ne garder que le nom du fichier
            val fileName = it.substringAfterLast("/").substringAfterLast("\\")
            "pelvoro://song?file=${java.net.URLEncoder.encode(fileName, "UTF-8")}"
        })
    }

    fun updateSearchTxt(searchValue: String) {
        _searchTitle.value = searchValue
    }

    fun setMidiCtrl(value: Boolean) {
        _showMidiCtrl.value = value
    }

    fun setExpandedFAB(value: Boolean) {
        _expandedFAB.value = value
    }

    fun showSearchMenu(value: Boolean) {
        _showSearchMenu.value = value
        // Opening the search menu leaves the active playlist, which also removes the song border.
        if (value) {
            setPlaylistActive(null)
        }
    }

    fun showMissingMetadataModal(message: String) {
        _missingMetadataModalMessage.value = message
    }

    fun dismissMissingMetadataModal() {
        _missingMetadataModalMessage.value = null
    }

    fun updateTimestamps(list: List<Long>) {
        _tuoTimestamps.value = list
    }

    fun seekToTimestamp(micros: Long) {
        _mediaPlayer?.seekTo(micros / 1000) // _mediaPlayer utilise des millisecondes
    }

    fun getPlaylistItemByOffset(offset: Int): DrawerItem? {
        val active = _activePlaylist.value
        val all = _drawerItems.value
        // An active playlist keeps its own order and drops songs with no matching drawer item;
        // otherwise the quick playlist, and without one the filtered drawer files are used.
        val items = if (active.isNotEmpty()) active.mapNotNull { s -> all.find { it.path == s.path } } else playlistItems.value.ifEmpty { filteredSongs.value }
        val currentPath = _activeFilePathFlow.value
        if (items.isEmpty()) return null
        // Matches the path exactly or by suffix in either direction, as samePath does, without
        // requiring the item path to be non-blank.
        val currentIndex = items.indexOfFirst {
            it.path == currentPath || (currentPath.isNotBlank() && (it.path.endsWith(currentPath) || currentPath.endsWith(it.path)))
        }
        return if (currentIndex != -1) {
            // mod wraps around: with 3 items at index 2, offset 1 gives 0; at index 0, offset -1
            // gives 2. When the current file is not in the list, the first item is returned
            // whatever the offset.
            val targetIndex = (currentIndex + offset).mod(items.size)
            items[targetIndex]
        } else items.firstOrNull()
    }

    fun getNextPlaylistItemPath(): String? = getPlaylistItemByOffset(1)?.path
    fun getPrevPlaylistItemPath(): String? = getPlaylistItemByOffset(-1)?.path
    val currentGridData: GridTUOData get() = GridTUOData(_measure.value, _tuoList.value, _stanza.value)

    fun updateActiveIndex(currentPosMs: Long) {
        // Example: timestamps [0, 500000, 1000000] µs and 700 ms give 700000 µs and index 1; a
        // position before the first timestamp gives -1, stored as 0.
        val currentPosMicros = currentPosMs * 1000
        val index = _tuoTimestamps.value.indexOfLast { it <= currentPosMicros }
        if (_activeIndex.value != index) {
            _activeIndex.value = index.coerceAtLeast(0)
        }
    }

    fun updateActiveIndexByIndex(index: Int) {
        // Values below -1 are stored as -1, the "none" value.
        val newIndex = index.coerceAtLeast(-1)
        if (_activeIndex.value != newIndex) {
            _activeIndex.value = newIndex
        }
    }

    fun updateLoopingState(a: Int, b: Int) {
        // The highlight moves to A before the range is published.
        updateActiveIndexByIndex(a)
        _loopingState.value = LoopRange(a, b)
    }

    fun toggleABSelectionMode() {
        // Pause playback before changing the selection mode.
        if (_isPlay.value) {
            togglePlayPause()
        }

        // Leaving an active loop also clears the loop in the player; the two waiting states go
        // back to IDLE without touching it.
        _abModeState.value = when (_abModeState.value) {
            ABModeState.IDLE -> ABModeState.WAITING_FOR_A
            ABModeState.WAITING_FOR_A, ABModeState.WAITING_FOR_B -> ABModeState.IDLE
            ABModeState.LOOP_ACTIVE -> {
                mediaPlayer?.clearLoop()
                ABModeState.IDLE
            }
        }
    }

    fun setABModeState(state: ABModeState) {
        _abModeState.value = state
    }

    fun calculateSmartPointA(rawPointA: Int): Int {
        // Takes the numerator of the measure, e.g. 6 from "6/8"; an empty or unparsable measure
        // counts as 4.
        val measure = _measure.value.substringBefore("/").toIntOrNull() ?: 4
        // Block size: 3 for 3, 6, 9 and 12, 4 for 2, 4, 8 and 10, 2 otherwise. Example: 6/8 and
        // raw A = 7 give 7 - 7 % 3 = 6.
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
        
        // Moves B to whichever block end is nearer, preferring the earlier one on a tie. With
        // multiple 4: B = 6 gives 7; B = 4 gives 3; B = 0 gives -1, raised to 0.
        val incompleteCount = rawPointB % multiple
        val shiftBackward = incompleteCount + 1
        val shiftForward = multiple - 1 - incompleteCount
        
        return if (shiftBackward <= shiftForward) {
            (rawPointB - incompleteCount - 1).coerceAtLeast(0)
        } else {
            rawPointB + (multiple - 1 - incompleteCount)
        }
    }

    fun addGridCount(nbGrid: Int) { _gridCount.value += nbGrid }
    fun descGridCount(nbGrid: Int) { _gridCount.value -= nbGrid }
    fun resetGridCount() { _gridCount.value = 0 }

    fun seekToGrid(gridIndex: Int) {
        // With no player nothing happens, and the seek bar keeps its value.
        _mediaPlayer?.let { player ->
            player.seekToGrid(gridIndex)
            // The seek bar follows the player, so a play started after the seek starts there.
            _currentPos.value = player.getCurrentPosition().toFloat()
        }
    }

    /**
     * A snapshot of the current list, not a flow.
     */
    val fullMarkers: List<MidiMarkers>
        get() = _midiMarkersList.value
    fun setDcDone(state:Boolean) { _dcDone.value = state }
    fun setDsDone(state:Boolean) { _dsDone.value = state }

    fun dcDoneFlag(): Boolean = _dcDone.value
    fun dsDoneFlag(): Boolean = _dsDone.value

    val totalGridCount: Int get() {
        // Returns the total number of grid columns in the current partition.
        return _tuoList.value.drop(1).size - 1
    }

    fun parseMarkers(rawText: String): List<String> = mg.dot.pelvoro.solfa.parseMarkers(rawText)

    fun updateAndFinalizeMidiData(rawList: List<MidiMarkers>) {

        // On récupère la liste plate et synchronisée de la partition
        val tuos = _tuoList.value.drop(1)
        // True when any marker of any entry mentions D.C. or D.S. in any case; it decides where
        // "Fine" markers land.
        val hasDCDS = rawList.any { markers -> markers.marker.any { it.contains(Regex("D\\.?C\\.?|D\\.?S\\.?", RegexOption.IGNORE_CASE)) } }

        val finalizedList = rawList.map { markers ->
            var currentMarker = markers
            // Shared by all markers of the entry, so the last marker that moves the grid wins.
            var newGridindex = markers.gridIndex ?: 0
            val newMarkerList = mutableListOf<String>()

            markers.marker.forEach {
                val currentGrid = markers.gridIndex?:0
                val isNearEnd = currentGrid >= tuos.size - 2 //indice marqueur bign ao fin
                val trimmed = it.trim()
                // Exact, case-sensitive match with optional dots: "DC", "D.C" and "D.C." all
                // count, "d.c." does not.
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
                // Walks forward over following units whose second note renders as "―". Example:
                // marker at 5, units 6 and 7 are "―", unit 8 is not, so targetIndex is 7.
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
                        // A Fine moves to the end of its held notes only when the song has a D.C.
                        // or D.S.; otherwise it stays on its own grid.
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
                    // Tested on the untrimmed text with containsMatchIn, so "poco rit." also
                    // counts; the label is normalised, and the held range goes into targetIndex
                    // while gridIndex stays.
                    isRit.containsMatchIn(it) -> {
                        currentMarker = currentMarker.copy(targetIndex = targetIndex)
                        newMarkerList.add("Ritenuto")
                    }
                    isRall.containsMatchIn(it) -> {
                        currentMarker = currentMarker.copy(targetIndex = targetIndex)
                        newMarkerList.add("Rallentando")
                    }
                    // Time-signature markers such as "4/4" move to the end of the held notes and
                    // keep their text.
                    isMeasure -> {
                        newGridindex = targetIndex
                        newMarkerList.add(trimmed)
                    }
                    else -> {
                        // Unrecognised markers keep their original, untrimmed text and do not move
                        // the grid.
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

    fun openTUOEditor(editState: TUOEditState) {

        // A non-null state opens the editor; closeTUOEditor sets it back to null.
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

    fun loadNewSong(newMidiFile: String) {
        // Clean up any existing player; it leaves the BPM flow to the new song's parse (which may
        // be running at the same time on another thread).
        _mediaPlayer?.stop(restoreBpm = false)
        // The old player is stopped and released before the reference is dropped, then the
        // playback state is reset, so nothing from the previous song is kept.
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
            val midiFileName = fileRepository.getFileName(newMidiFile)
            println("Opening xx129 $midiFileName")
            // If the file name lookup or the player constructor throws, the message is printed and
            // _mediaPlayer stays null.
            _mediaPlayer =
                FMediaPlayer(midiFileName, this,
                    onFinished = {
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
            // Duration is read only after the player is built, and a non-positive duration keeps
            // the old value.
            _mediaPlayer?.requestSync(this)

            // On synchronise la durée une fois le player prêt
            syncDurationFromPlayer()

            //  on synchronise le navigateur
            _mediaPlayer?.syncNavigationMonitor(this)

        } catch (e: Exception) {
            // Handle file not found or initialization failures
            println("Erreur d'ouverture de mediaPlayer : ${e.message} ")
        }
        println("New media Player crée $newMidiFile")
    }

    fun togglePlayPause() {
        // Set before the null check, so taps on the partition move the player from the first press
        // on, even with no player.
        _canUpdPositionFromPartition.value = true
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
                // A start from position 0 with no loop seeks to 0 explicitly; with a loop set, the
                // position is left to the player.
                if (currentPos.value == 0f && _loopingState.value.first == -1) player.seekTo(0)
            }
        }
    }

    fun stopMidi() {
        // Pauses without rewinding, unlike the end-of-playback callback.
        _mediaPlayer?.let { player ->
            _isPlay.value = false
            _isPos.value = true
            player.pause()
        }
    }

    fun seekTo(pos: Float) {
        _currentPos.value = pos
        // The Float position is truncated to whole units for the player.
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
            val d = player.getDuration().toFloat()
            if (d > 0f) {
                // Written only when it differs, so collectors are not woken by equal values.
                if (_duration.value != d) _duration.value = d
            }
        }
    }

    fun updateProgress() {
        _mediaPlayer?.let { player ->
            // Keep the duration in sync with the player
            val d = player.getDuration().toFloat()
            if (d > 0f && _duration.value != d) {
                _duration.value = d
            }
            // Position is read only while playing, and negative values are ignored, so a paused
            // bar keeps where the user left it.
            if (_isPlay.value) {
                val pos = player.getCurrentPosition().toFloat()
                if (pos >= 0f) {
                    _currentPos.value = pos
                }
            }
        }
    }

    var currentNoteIndex by mutableStateOf(0f)

    fun updatePositionFromPartition(index: Int, totalRow: Int) {
        if (_canUpdPositionFromPartition.value) {
            val dur = _duration.value
            if (totalRow > 0) {
                currentNoteIndex = index.toFloat()
                // Maps the row to the same fraction of the duration. Example: row 30 of 120 with a
                // duration of 240000 seeks to 60000; totalRow 0 is ignored.
                val newPos = (currentNoteIndex / totalRow) * dur
                seekTo(newPos)
                println("Shared:196 currentNoteIndex $currentNoteIndex, Index $index et curret = ${_currentPos.value}")
            }
        }
    }

    fun appendData(otherData: String) {
        _nextLabel.value += otherData
    }


    fun reset() {
        // Clears view and navigation state for the next song; the player, the time-unit list, the
        // file content and the playlists are left as they are.
        _showMidiCtrl.value = false
        _expandedFAB.value = false
        _showSearchMenu.value = false
        _sourceModeState.value = false
        _harmonyView.value = false
        _stanza.value = 0
        setTranspositionInterval(0)
        setTranspToC(0)
        setSilentDurBefr(0)
        // Back to "no loop" (-1, -1), so togglePlayPause rewinds again on a fresh start.
        _loopingState.value = LoopRange()
        _abModeState.value = ABModeState.IDLE
        _midiMarkersList.value = emptyList()
        _tuoTimestamps.value = emptyList()
        _searchTitle.value = ""
        _isPendingHairPinOnEdit.value = HairPinEditState(false, 0)
        _activeIndex.value = -1
        // The buffer is emptied, so the next parse must fill it again before doneTUOList.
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
     * toList copies the buffer, so later addTUO calls do not change the published list.
     */
    fun doneTUOList() = run { _tuoList.value = tempTimeUnitObjectList.toList() }

    fun setMeasure(theMeasure: String) {
        _measure.value = theMeasure
    }

    fun setSongTitle(theTitle: String) {
        _songTitle.value = theTitle
    }


    fun setParsing(parsing: Boolean) {
        _isParsing.value = parsing
    }

    fun setStanza(theStanza: Int) {
        try {
            _stanza.value = theStanza
            // If syncNavigationMonitor throws NumberFormatException, the stanza is set to 0.
            _mediaPlayer?.syncNavigationMonitor(this)
        } catch (e: java.lang.NumberFormatException) {
            _stanza.value = 0
        }
    }

    fun setSongKey(theSongKey: String) {
        _songKey.value = theSongKey
    }

    fun setTransposeTo(key: String) {
        _transposeTo.value = key
    }

    fun setTransposeAsIf(key: String) {
        _transposeAsIf.value = key
    }


    fun setSongAuthor(theSongAuthor: String) {
        _songAuthor.value = theSongAuthor
    }

    fun setSongComposer(theSongComposer: String) {
        _songComposer.value = theSongComposer
    }

    fun setSongRhythm(theSongRhythm: String) {
        _songRhythm.value = theSongRhythm
    }

    fun setNbStanzas(nbStanzas: Int) {
        _nbStanzas.value = nbStanzas
    }

    fun setPlaylist(thePlaylist: List<String>) {
        _playlist.value = thePlaylist
    }


    fun setHasMarker(theHasMarker: Boolean) {
        _hasMarker.value = theHasMarker

    }
    val hairPins: List<HairPinData> get() {
        val allMarkers = _midiMarkersList.value

        // Starts and ends are sorted by grid so that each start pairs with the nearest later end.
        val starts = allMarkers
            .filter { it.marker.any { tag -> isStartToken(tag) } }
            .sortedBy { it.gridIndex }

        val ends = allMarkers
            .filter { it.marker.any { tag -> tag.trim().endsWith("=") } }
            .sortedBy { it.gridIndex }
            .toMutableList()

        val pins = mutableListOf<HairPinData>()

        for (start in starts) {
            // A start without a grid index is skipped, and an end without one counts as grid 0, so
            // it never follows a start.
            val startGrid = start.gridIndex ?: continue
            val startTag = start.marker.firstOrNull { isStartToken(it) } ?: continue
            val symbol = when {
                startTag.contains("<") || startTag.contains("cres", ignoreCase = true) -> '<'
                startTag.contains(">") || startTag.contains("dim", ignoreCase = true) -> '>'
                else -> continue
            }

            // An unmatched start closes four grid cells later
            val matchingEnd = ends.firstOrNull { (it.gridIndex ?: 0) > startGrid }
            // A used end is removed, so two starts never share one end. Example: starts at 2 ("<")
            // and 10 ("dim") with one end at 6 give (<, 2, 6) and (>, 10, 14).
            matchingEnd?.let { ends.remove(it) }

            val endGrid = matchingEnd?.gridIndex ?: (startGrid + 4)
            pins.add(HairPinData(symbol, startGrid, endGrid))
        }

        return pins
    }


    fun playNext() {
        // Wraps to 0 after the last song; an empty _playlist makes the remainder throw
        // ArithmeticException.
        _nextPlayed.value = (_nextPlayed.value + 1) % _playlist.value.size
        setStanza(1)
    }

    /**
     * Throws when _nextPlayed is outside the list, for example while _playlist is empty.
     */
    fun currentPlayed(): String = _playlist.value.get(_nextPlayed.value)


    fun setActivePageIndex(index: Int) {
        _activePageIndex.value = index
    }

    fun getVoiceInstrument(): Int {
        val defaultProgram = 0
        // General MIDI program number, 0 until saveVoiceInstrument stores another.
        return prefs.getInt("voice_instrument", defaultProgram)
    }

    fun saveVoiceInstrument(program: Int) {
        prefs.putInt("voice_instrument", program)
        // Stored first, then applied to the current player if there is one.
        mediaPlayer?.changeInstru(program)
    }
    /**
     * Moves to the next allowed stanza; if there is none,
     * loads the next playlist item.
     */
    fun nextStanzaOrSong(
        solfaScreenModel: SolfaScreenModel,
        coroutineScope: CoroutineScope,
        scrollState: ScrollState?,
    ) {
        val nextStz = nextAllowedStanza(stanza.value)
        if (nextStz != null) {
            setStanza(nextStz)
            // The new stanza is shown from the top.
            coroutineScope.launch { scrollState?.animateScrollTo(0) }
        } else {
            getNextPlaylistItemPath()?.let { path ->
                if (path.isNotBlank()) {
                    // reset runs before the load, so the stanza, loop, markers and timestamps of
                    // the old song are gone when parsing starts.
                    reset()
                    solfaScreenModel.loadFromFile(path)
                }
            }
        }
    }
    /** Moves to the previous allowed stanza, or loads the previous playlist item. */
    fun prevStanzaOrSong(
        solfaScreenModel: SolfaScreenModel,
        coroutineScope: CoroutineScope,
        scrollState: ScrollState?,
    ) {
        val prevStz = prevAllowedStanza(stanza.value)
        if (prevStz != null) {
            setStanza(prevStz)
            coroutineScope.launch { scrollState?.animateScrollTo(0) }
        } else {
            getPrevPlaylistItemPath()?.let { path ->
                if (path.isNotBlank()) {
                    reset()
                    solfaScreenModel.loadFromFile(path)
                }
            }
        }
    }
    /**
     * Selects display text for playlist song (chant + optional stanza list)
     */
    private fun selectPlaylistLabel(song: PlaylistSongEntry): String {
        // Example: chant "ffpm77" with stanzas [1, 2] gives "ffpm77:1,2"; without stanzas only
        // "ffpm77".
        val stanzasStr = when {
            song.stanzas.isNotEmpty() -> song.stanzas.joinToString(",")
            else -> ""
        }
        return if (stanzasStr.isNotBlank()) "${song.chant}:$stanzasStr" else song.chant
    }
    /**
     * Removes every match of the given pattern, then trims the result.
     */
    private fun cleanSyllable(cleanPrefixRegex: Regex, syllable: String) = syllable
        .replace(cleanPrefixRegex, "")
        .trim()

    // A hairpin starts with "<" or ">", or with a "cres"/"dim" marking.
    private fun isStartToken(s: String): Boolean {
        // Any tag containing "cres" or "dim", in any case, also counts, so longer words such as
        // "diminuendo" start a hairpin.
        val m = s.trim()
        return m == "<"
                || m == ">"
                || m.contains("cres", ignoreCase = true)
                || m.contains("dim", ignoreCase = true)
    }

    /**
     * Items are loaded once every property above is initialised.
     */
    init {
        loadItems()
    }
}
