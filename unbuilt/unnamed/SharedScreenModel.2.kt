/*
 * Holds the screen's observable state in a Voyager ScreenModel. Each private MutableStateFlow or
 * Compose mutableStateOf is paired with a read-only StateFlow or State that the views collect, so
 * writes stay inside the model. Derived flows are built with map or combine, mostly over
 * _drawerItems, and turned into StateFlows with stateIn on screenModelScope, so they are cancelled
 * when Voyager disposes the model. Eager ones hold a value from construction, while lazy ones
 * start on their first collector and show their empty initial value until then. Properties and the
 * init block run top to bottom, so a derived flow may only reference flows declared above it.
 */
package unnamed

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.plus
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.solfa.TimeUnitObject

// Screen-wide state shared by the views: labels, song metadata, playlists, favorites,
// stanzas, search, the player and the editor modes.
class SharedScreenModel(val fileRepository: FileRepository) : ScreenModel {

    /**
     * Placeholder label text shown until a new value is written; the previous and load labels
     * below work the same way.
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
     * Starts at 0, which lies outside the 1..nbStanzas range that playlistStanzas keeps.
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
     * Stanza count of the loaded song. The stanza flows below use it as the upper bound, so while
     * it is 0 they keep no stanza from a playlist entry.
     */
    private val _nbStanzas = MutableStateFlow<Int>(0)
    val nbStanzas: StateFlow<Int> = _nbStanzas.asStateFlow()


    private var _tuoList = MutableStateFlow<List<TimeUnitObject>>(emptyList())
    val tuoList: StateFlow<List<TimeUnitObject>> = _tuoList.asStateFlow()

    private var _playlist = MutableStateFlow<List<String>>(emptyList())
    val playlist: StateFlow<List<String>> = _playlist.asStateFlow()

    private var _nextPlayed = MutableStateFlow(0)
    val nextPlayed: StateFlow<Int> = _nextPlayed.asStateFlow()


    /**
     * Plain mutable list, not a flow: changes to it notify no collector, and callers share it by
     * reference.
     */
    val tempTimeUnitObjectList = mutableListOf<TimeUnitObject>()

    private var _hasMarker = MutableStateFlow(false)
    val hasMarker: StateFlow<Boolean> = _hasMarker.asStateFlow()

    private val _songBorderColor = MutableStateFlow(Color.Transparent)
    val songBorderColor: StateFlow<Color> = _songBorderColor.asStateFlow()

    private val _hasSongBorder = MutableStateFlow(false)
    val hasSongBorder: StateFlow<Boolean> = _hasSongBorder.asStateFlow()

    private val _playlistActive = MutableStateFlow<String?>(null)
    val playlistActive: StateFlow<String?> = _playlistActive.asStateFlow()

    private val _searchTitle = MutableStateFlow("")
    val searchTitle: StateFlow<String> = _searchTitle.asStateFlow()

    private val _drawerItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val drawerItems: StateFlow<List<DrawerItem>> = _drawerItems.asStateFlow()

    /**
     * Read during construction for the full-screen flag, so it must stay declared above that
     * property.
     */
    val prefs: Settings = provideSettings()


    /**
     * Tempo starts at 120 beats per minute.
     */
    private val _currentBpmFlow = MutableStateFlow<Float>(120f)
    val currentBpmFlow: StateFlow<Float> = _currentBpmFlow.asStateFlow()

    private val _optimColGrid = MutableStateFlow<Int>(0)
    private val optimColNbGrid: StateFlow<Int> = _optimColGrid.asStateFlow()

    /**
     * Recomputed through buildInternalItems for every new drawer list. Lazily starts the upstream
     * on the first collector and keeps it running until screenModelScope is cancelled, so early
     * readers see the empty initial list.
     */
    val internalItems: StateFlow<List<DrawerItem>> = _drawerItems.map { items -> buildInternalItems(items) }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    /**
     * Same lifecycle as internalItems, but the list goes through buildExternalItems.
     */
    val externalItems: StateFlow<List<DrawerItem>> = _drawerItems.map { items -> buildExternalItems(items) }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    private val _measureInt = MutableStateFlow(4)
    private val measureInt: StateFlow<Int> = _measureInt.asStateFlow()
    private val _silentDurationBefore = MutableStateFlow<Int>(0)
    private val silentDurationBefore: StateFlow<Int> = _silentDurationBefore.asStateFlow()


    private val playlistFilename = "playlists.json"
    private val _playlistPaths = MutableStateFlow<List<String>>(emptyList())

    /**
     * Re-runs buildPlaylistItems whenever either the stored paths or the drawer list changes,
     * using the latest value of the other.
     */
    private val playlistItems: StateFlow<List<DrawerItem>> =
        combine(_playlistPaths, _drawerItems) { paths, all ->
            buildPlaylistItems(paths, all)
        }.stateIn(screenModelScope, SharingStarted.Lazily, emptyList())

    private val favoriteFilename = "favoris.json"

    private val _favoritePaths = MutableStateFlow<List<String>>(emptyList())

    /**
     * Favorites follow the same pairing as playlistItems: a change to either the favorite paths or
     * the drawer list rebuilds the list through buildFavItems.
     */
    private val favItems: StateFlow<List<DrawerItem>> =
        combine(_favoritePaths, _drawerItems) { paths, all ->
            buildFavItems(paths, all)
        }.stateIn(screenModelScope, SharingStarted.Lazily, emptyList())

    private val playlistNames = MutableStateFlow<List<String>>(emptyList())
    /**
     * The literal name is the initial selection until another one is set.
     */
    private val selectedPlaylist = MutableStateFlow("Dimanche Matin")

    private val currentPlaylistRawText = MutableStateFlow("")

    private val playlistSectionExpanded = MutableStateFlow(false)
    private val expandedPlaylistNames = MutableStateFlow<Set<String>>(emptySet())
    private val _playlistsRaw = MutableStateFlow<List<PlaylistRaw>>(emptyList())

    /**
     * Each change in _playlistsRaw or the drawer list rebuilds this view through buildPlaylistsUi,
     * starting on the first collector.
     */
    val playlistsUi: StateFlow<List<PlaylistUi>> =
        combine(_playlistsRaw, _drawerItems) { raw, all -> buildPlaylistsUi(raw, all) }
            .stateIn(screenModelScope, SharingStarted.Lazily, emptyList())
    private val _activePlaylist = MutableStateFlow<List<ActivePlaylistSong>>(emptyList())

    private val _activeFilePathFlow = MutableStateFlow("")

    /**
     * Stanzas chosen for the current song in the active playlist, matched by samePath. Entries
     * outside 1..nb are dropped, duplicates are removed and the rest is sorted: stanzas [3, 1, 3,
     * 7] with nb = 4 give [1, 3]. A song with no matching entry, or nb = 0, yields an empty list.
     * Eagerly starts at construction, so the value keeps up with changes even when nothing
     * collects it.
     */
    val playlistStanzas: StateFlow<List<Int>> = combine(_activePlaylist, _activeFilePathFlow, _nbStanzas) { active, path, nb ->
        val entry = active.find { samePath(it.path, path) }
        entry?.stanzas?.filter { it in 1..nb }?.distinct()?.sorted() ?: emptyList()
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Must stay below playlistStanzas because it reads that property during construction, and it
     * would still be null if declared after it. Rebuilt through buildAllowedStanzas when either
     * the filtered stanzas or the count changes.
     */
    val allowedStanzas: StateFlow<List<Int>> = combine(playlistStanzas, _nbStanzas) { playlistStanzas, nb ->
        buildAllowedStanzas(playlistStanzas, nb)
    }.stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * A single Json instance, configured by configureJson on its builder and created once per
     * model.
     */
    val jsonFormat = Json { configureJson(this) }

    init {
        // Runs at this point of construction, so only the properties declared above are
        // initialized. filteredSongs, the Compose states and the player flows declared below are
        // not yet set when loadItems runs.
        loadItems()
    }

    /**
     * Runs on screenModelScope with the Default dispatcher. It stops upstream
     * work 5 s after the last subscriber leaves and restarts on the next one.
     */
    val filteredSongs: StateFlow<List<DrawerItem>> = combine(drawerItems, searchTitle) { items: List<DrawerItem>, title: String ->
        buildFilteredSongs(items, title)
    }.stateIn(
        scope = screenModelScope + Dispatchers.Default,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = listOf()
    )
    /**
     * Compose snapshot state that callers can only read through the State type; null means no
     * content has been set.
     */
    private var _fileContent = mutableStateOf<String?>(null)
    val fileContent: State<String?> = _fileContent


    /**
     * Visibility and payload are separate states, so qrData can hold a value while the QR code is
     * hidden.
     */
    private var _isQRCodeVisible = mutableStateOf(false)
    val isQRCodeVisible: State<Boolean> = _isQRCodeVisible
    private var _qrData = mutableStateOf<String?>(null)
    val qrData: State<String?> = _qrData

    private var _sourceModeState = mutableStateOf<Boolean>(false)
    val sourceModeState: State<Boolean> = _sourceModeState

    /**
     * StateFlow emits only when the new value differs from the current one by equals, so a write
     * of an equal HairPinEditState is not seen by collectors.
     */
    private var _isPendingHairPinOnEdit = MutableStateFlow(HairPinEditState())
    val isPendingHairPinOnEdit: StateFlow<HairPinEditState> = _isPendingHairPinOnEdit.asStateFlow()
    private var _modeEditor = MutableStateFlow<Boolean>(false)
    /**
     * Exposed by upcasting the MutableStateFlow rather than with asStateFlow; createMode and
     * harmonyView below are exposed the same way.
     */
    val modeEditor: StateFlow<Boolean> = _modeEditor

    private var _createMode = MutableStateFlow<Boolean>(false)
    val createMode: StateFlow<Boolean> = _createMode

    private var _harmonyView = MutableStateFlow<Boolean>(false)
    val harmonyView: StateFlow<Boolean> = _harmonyView

    /**
     * Read once from the "isFullScreen" key, defaulting to false when the key is absent; later
     * changes to the setting do not reach this flow by themselves.
     */
    private var isFullScreenV = prefs.getBoolean("isFullScreen", false)

    private var _isFullScreen = MutableStateFlow<Boolean>(isFullScreenV)
    val isFullScreen: StateFlow<Boolean> = _isFullScreen.asStateFlow()

    /**
     * Public and mutable, unlike the private-backed flows: any holder of the model can write it
     * directly, and transpToCInt below works the same way.
     */
    val transpositionInterval = MutableStateFlow(0)

    val transpToCInt = MutableStateFlow(0)


    private var _synchronizedSyllables = MutableStateFlow<List<LineSynchronizedSyllable>>(emptyList())
    val synchronizedSyllables: StateFlow<List<LineSynchronizedSyllable>> = _synchronizedSyllables.asStateFlow()

    /**
     * Separate from _activeFilePathFlow, which feeds playlistStanzas. Both must be written for the
     * UI and the stanza filter to see a new path.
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
     * Delegated Compose state, null until a player manager is assigned; reading it inside
     * composition subscribes to its changes.
     */
    private var _mediaPlayer by mutableStateOf<MidiPlayerManager?>(null)

    private var _isPlay = MutableStateFlow<Boolean>(false)
    val isPlay: StateFlow<Boolean> = _isPlay.asStateFlow()

    /**
     * _isPos and _isDragging start true, while the other playback flags start false.
     */
    private var _isPos = MutableStateFlow<Boolean>(true)
    val isPos: StateFlow<Boolean> = _isPos.asStateFlow()

    private var _isDragging = MutableStateFlow<Boolean>(true)
    val isDragging: StateFlow<Boolean> = _isDragging.asStateFlow()

    /**
     * Position and duration start at 0; volume starts at 0.8.
     */
    private var _currentPos = MutableStateFlow<Float>(0.0f)
    val currentPos: StateFlow<Float> = _currentPos.asStateFlow()

    private var _duration = MutableStateFlow<Float>(0.0f)
    val duration: StateFlow<Float> = _duration.asStateFlow()

    private var _volumeLevel = MutableStateFlow<Float>(0.8f)
    val volumeLevel: StateFlow<Float> = _volumeLevel.asStateFlow()

    private var _isPlayMid = MutableStateFlow<Boolean>(false)
    val isPlayMid: StateFlow<Boolean> = _isPlayMid.asStateFlow()

    // --- MIDI POSITION UPDATE TRACKER ---
    private var _canUpdPositionFromPartition = MutableStateFlow(false)
    val canUpdPositionFromPartition: StateFlow<Boolean> = _canUpdPositionFromPartition.asStateFlow()

    private var _dcDone = MutableStateFlow(false)
    val dcDone: StateFlow<Boolean> = _dcDone.asStateFlow()

    private var _dsDone = MutableStateFlow(false)
    val dsDone: StateFlow<Boolean> = _dsDone.asStateFlow()

    private var _tuoTimestamps = MutableStateFlow<List<TuoTimestamp>>(emptyList())
    val tuoTimestamps: StateFlow<List<TuoTimestamp>> = _tuoTimestamps


    private var _midiMarkersList = MutableStateFlow<List<MidiMarker>>(emptyList())
    val midiMarkersList: StateFlow<List<MidiMarker>> = _midiMarkersList

    /**
     * Starts at -1, which matches no list position.
     */
    private var _activeIndex = MutableStateFlow(-1)
    val activeIndex: StateFlow<Int> = _activeIndex.asStateFlow()

    private var _loopingState = MutableStateFlow(LoopRange())
    val loopingState: StateFlow<LoopRange> = _loopingState.asStateFlow()
    /**
     * Starts in ABModeState.IDLE, alongside the default LoopRange above.
     */
    private var _abModeState = MutableStateFlow<ABModeState>(ABModeState.IDLE)
    val abModeState: StateFlow<ABModeState> = _abModeState.asStateFlow()
    private var _gridCount = MutableStateFlow<Int>(0)
    val gridCount: StateFlow<Int> = _gridCount.asStateFlow()
    // Indique la syllabe en cours d'édition
    private var _tuoEditState = MutableStateFlow<Pair<Int,Int>?>(null)
    val tuoEditState: StateFlow<Pair<Int,Int>?> = _tuoEditState.asStateFlow()


    private var currentNoteIndex by mutableStateOf<Float>(0f)


    private var _isParsing = MutableStateFlow(false)
    val isParsing: StateFlow<Boolean> = _isParsing.asStateFlow()


    /**
     * Builds one page per song in the active playlist, titled from the drawer item with the same
     * path, or with the path itself when none matches. A song with no chosen stanzas gets 1..nb
     * from the current count, with nb at least 1: a count of 0 gives [1] and a count of 3 gives
     * [1, 2, 3]. Chosen stanzas are only sorted, not filtered or deduplicated. _nbStanzas is read
     * by value rather than combined, so a change in the count alone does not rebuild the pages.
     */
    private val playlistPages: StateFlow<List<PlaylistPage>> = combine(_activePlaylist, _drawerItems) { activeSongs, allItems ->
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
     * Index into playlistPages, starting at the first page.
     */
    private val _activePageIndex = MutableStateFlow(0)
    val activePageIndex: StateFlow<Int> = _activePageIndex.asStateFlow()

}
