/*
 * Declares a screen-wide model in this package whose state is almost all private StateFlow or
 * Compose State: song metadata, search, the drawer lists, playlists, editor modes and playback.
 * Derived values come from combine or map plus stateIn on screenModelScope; most use
 * WhileSubscribed(5000), so they stop 5 seconds after the last collector leaves and restart on the
 * next one, while playlistPages is computed eagerly. playlistStanzas reads the open song's file
 * through fileRepository and feeds playlistPages, which expands each stanza number into pages
 * using hairpin settings from prefs.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json

import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.data.PlaylistWithSongs
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.viewmodel.MidiMarkers

/**
 * fileRepository is private, and only the flows declared public can be read from outside.
 */
class SharedScreenModel(private val fileRepository: FileRepository) : ScreenModel {

    /**
     * Same four states as the A–B loop cycle: idle, waiting for point A, waiting for point B, loop
     * running.
     */
    enum class ABModeState {
        IDLE,
        WAITING_FOR_A,
        WAITING_FOR_B,
        LOOP_ACTIVE
    }

    private val _nextLabel = MutableStateFlow("Suivant")
    private val nextLabel: StateFlow<String> = _nextLabel.asStateFlow()

    private val _prevLabel = MutableStateFlow("Précédent")
    private val prevLabel: StateFlow<String> = _prevLabel.asStateFlow()

    private val _loadFile = MutableStateFlow("Chargé")
    private val loadFile: StateFlow<String> = _loadFile.asStateFlow()

    private val _measure = MutableStateFlow("")
    private val measure: StateFlow<String> = _measure.asStateFlow()

    private val _songTitle = MutableStateFlow("Aucun Titre")
    private val songTitle: StateFlow<String> = _songTitle.asStateFlow()

    /**
     * Starts at stanza 1 of 1, so allowedStanzas begins as [1].
     */
    private val _stanza = MutableStateFlow(1)
    private val stanza: StateFlow<Int> = _stanza.asStateFlow()

    private val _songKey = MutableStateFlow("C")
    private val songKey: StateFlow<String> = _songKey.asStateFlow()

    private val _transposeTo = MutableStateFlow("C")
    private val transposeTo: StateFlow<String> = _transposeTo.asStateFlow()

    private val _transposeAsIf = MutableStateFlow("Auto")
    private val transposeAsIf: StateFlow<String> = _transposeAsIf.asStateFlow()

    private val _songAuthor = MutableStateFlow("Aucun Auteur")
    private val songAuthor: StateFlow<String> = _songAuthor.asStateFlow()

    private val _songComposer = MutableStateFlow("Aucun Compositeur")
    private val songComposer: StateFlow<String> = _songComposer.asStateFlow()

    private val _songRhythm = MutableStateFlow("")
    private val songRhythm: StateFlow<String> = _songRhythm.asStateFlow()

    private val _nbStanzas = MutableStateFlow(1)
    private val nbStanzas: StateFlow<Int> = _nbStanzas.asStateFlow()

    private var _tuoList = MutableStateFlow<List<TimeUnitObject>>(emptyList())
    private val tuoList: StateFlow<List<TimeUnitObject>> = _tuoList.asStateFlow()

    /**
     * The list itself is nullable, and _nextPlayed starts at -1 rather than at an index.
     */
    private var _playlist = MutableStateFlow<List<String>?>(emptyList())
    private val playlist: StateFlow<List<String>?> = _playlist.asStateFlow()

    private var _nextPlayed = MutableStateFlow(-1)
    private val nextPlayed: StateFlow<Int> = _nextPlayed.asStateFlow()

    val tempTimeUnitObjectList: MutableList<TimeUnitObject> = mutableListOf()

    private var _hasMarker = MutableStateFlow(false)
    private val hasMarker: StateFlow<Boolean> = _hasMarker.asStateFlow()

    // --- State pour la couleur du cadre autour de l'affichage CHiffrage ---
    private val _songBorderColor = MutableStateFlow(Color.Unspecified)
    private val songBorderColor: StateFlow<Color> = _songBorderColor.asStateFlow()

    private val _hasSongBorder = MutableStateFlow(false)
    private val hasSongBorder: StateFlow<Boolean> = _hasSongBorder.asStateFlow()

    /**
     * An empty string, not null, stands for no active playlist.
     */
    private val _playlistActive = MutableStateFlow("")
    private val playlistActive: StateFlow<String> = _playlistActive.asStateFlow()

    // Titre recherché et éléments du tiroir
    private val _searchTitle = MutableStateFlow("")
    private val searchTitle: StateFlow<String> = _searchTitle.asStateFlow()
    private val _drawerItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    private val drawerItems: StateFlow<List<DrawerItem>> = _drawerItems.asStateFlow()

    /**
     * The Properties object also provides KEY_HAIRPIN and KEY_HAIRPIN_VERSE, read by
     * playlistPages.
     */
    private val prefs: Settings = Properties.getFullSongSettings()
    // --- State pour la vitesse ---
    private val _currentBpmFlow = MutableStateFlow(120f)
    private val currentBpmFlow: StateFlow<Float> = _currentBpmFlow.asStateFlow()

    private val _optimColGrid = MutableStateFlow(0)
    private val optimColNbGrid: StateFlow<Int> = _optimColGrid.asStateFlow()

    // --- États internes ---
    private lateinit var internalItems: StateFlow<List<DrawerItem>>
    private lateinit var externalItems: StateFlow<List<DrawerItem>>

    private val _measureInt = MutableStateFlow(0)
    private val measureInt: StateFlow<Int> = _measureInt.asStateFlow()

    private val _silentDurationBefore = MutableStateFlow(0)
    private val silentDurationBefore: StateFlow<Int> = _silentDurationBefore.asStateFlow()

    private val playlistFilename = "custom_categories.json"
    private val _playlistPaths = MutableStateFlow<List<String>>(emptyList())
    /**
     * Shared with WhileSubscribed(5000): the value is recomputed from the paths each time
     * collection restarts.
     */
    private val playlistItems: StateFlow<List<DrawerItem>> = _playlistPaths
        .map { paths ->
            recreatePlaylistDrawerItems(paths)
        }.stateIn(
            scope = screenModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    private val favoriteFilename = "custom_favorites.json"
    private val _favoritePaths = MutableStateFlow<List<String>>(emptyList())
    private val favItems: StateFlow<List<DrawerItem>> = _favoritePaths
        .map { paths ->
            recreateFavoriteDrawerItems(paths)
        }.stateIn(
            scope = screenModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    // --- STATES POUR L'INTERFACE ---

    private val playlistNames = MutableStateFlow<List<String>>(emptyList())
    private val selectedPlaylist = MutableStateFlow("") // Nom de la playlist actuellement ouverte dans l'éditeur

    // Le texte brut contenu dans le fichier JSON de la playlist choisie
    private val currentPlaylistRawText = MutableStateFlow("")

    // Gère ta section repliable (true = ouvert, false = fermé)
    private val playlistSectionExpanded = MutableStateFlow(false)

    // Liste des ID (titres) des playlists dépliées pour afficher leurs chansons à l'intérieur
    private val expandedPlaylistNames = MutableStateFlow<Set<String>>(emptySet())

    // 1. Données brutes des playlists avec leurs chansons
    private val _playlistsRaw = MutableStateFlow<List<PlaylistWithSongs>>(emptyList())

    // 2. On les mappe automatiquement vers tes data classes d'UI, en ajoutant l'état "isExpanded"
    private val playlistsUi: StateFlow<List<PlaylistUi>> = combine(
        _playlistsRaw,
        expandedPlaylistNames
    ) { listDB, expandedNames ->
        listDB.map { itemDB ->
            PlaylistUi(
                playlist = itemDB.playlist,
                songs = itemDB.songs.sortedBy { it.orderIndex },
                isExpanded = itemDB.playlist.title in expandedNames
            )
        }
    }.stateIn(screenModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _activePlaylist = MutableStateFlow<List<ActivePlaylistSong>>(emptyList())
    /**
     * null means no open file, which makes playlistStanzas empty.
     */
    private val _activeFilePathFlow = MutableStateFlow<String?>(null) // Lien vers ton état actuel

    // Numéro de couplet de chaque chanson de la playlist active
    private val playlistStanzas: StateFlow<List<Int>> = combine(
        _activePlaylist,
        _activeFilePathFlow
    ) { playlist, activePath ->
        val data = activePath ?: return@combine emptyList<Int>()

        // Lecture JSON du fichier
        val fileJson = fileRepository.readTuoFile(data, useDownloads = false)
        // A file that cannot be read counts as 0 stanzas, so every song falls through to 1.
        val nbInJson = fileJson?.nbStanza ?: 0

        // Transformation des objets ActivePlaylistSong en numéros de couplet.
        playlist.mapIndexed { index, activeSong ->
            val fileName = activeSong.songJson.fileName

            when {
                // 1. C'est le refrain global
                fileName == data -> 1
                // 2. Nombre de couplets lu dans le JSON ; à 0, un seul couplet
                index < nbInJson -> index + 1
                else -> 1
            }
        }
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * Runs from the current stanza to the total. Example: stanza 2 of 4 gives [2, 3, 4]; a stanza
     * above the total gives an empty list.
     */
    private val allowedStanzas: StateFlow<List<Int>> = combine(_stanza, nbStanzas) { nowOnStz, tot ->
        (nowOnStz..tot).toList()
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = listOf(1)
    )

    // --- SEARCH LOGIC ---
    private val jsonFormat = Json {
        ignoreUnknownKeys = true
        // isLenient lets the parser accept input that is not strict JSON, such as unquoted
        // strings; encodeDefaults is not set, so properties equal to their defaults are left out
        // when encoding.
        isLenient = true
        prettyPrint = true
    }

    // Chansons du tiroir filtrées par titre
    private val filteredSongs: StateFlow<List<DrawerItem>> = combine(
        drawerItems,
        searchTitle
    ) { allItems, query ->
        if (query.isBlank()) allItems
        else allItems.filter { it.name.contains(query, ignoreCase = true) }
    }.stateIn(
        scope = screenModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList()
    )

    private val _fileContent = mutableStateOf("")
    private val fileContent: State<String> = _fileContent

    private val _isQRCodeVisible = mutableStateOf(false)
    private val isQRCodeVisible: State<Boolean> = _isQRCodeVisible

    /**
     * Starts with a filled QRData value rather than null.
     */
    private val _qrData = mutableStateOf(QRData(1, listOf(), "", ""))
    private val qrData: State<QRData> = _qrData

    private val _sourceModeState = mutableStateOf(false)
    private val sourceModeState: State<Boolean> = _sourceModeState

    // ÉTAT POUR LES EFFETS DE DOUBLE 'HAIRPIN' SUR LA PARTITION EN MODE ÉDITION
    private val _isPendingHairPinOnEdit = MutableStateFlow<HairPinEditState>(HairPinEditState())
    val isPendingHairPinOnEdit: StateFlow<HairPinEditState> = _isPendingHairPinOnEdit.asStateFlow()

    private val _modeEditor = MutableStateFlow(false)
    val modeEditor: StateFlow<Boolean> = _modeEditor.asStateFlow()

    private val _createMode = MutableStateFlow(false)
    val createMode: StateFlow<Boolean> = _createMode.asStateFlow()

    private val _harmonyView = MutableStateFlow(false)
    val harmonyView: StateFlow<Boolean> = _harmonyView.asStateFlow()

    /**
     * Always starts windowed; the value is not read from prefs.
     */
    private val isFullScreenV: Boolean = false
    private val _isFullScreen = MutableStateFlow(isFullScreenV)
    val isFullScreen = _isFullScreen.asStateFlow()

    val transpositionInterval = MutableStateFlow(0)
    val transpToCInt = MutableStateFlow(0)

    private val _synchronizedSyllables = MutableStateFlow<List<String>>(emptyList())
    val synchronizedSyllables: StateFlow<List<String>> = _synchronizedSyllables.asStateFlow()

    private val _activeFilePath = mutableStateOf("")
    private val activeFilePath: State<String> = _activeFilePath

    /**
     * The MutableStateFlow is public, so callers can write it directly as well as read
     * showMidiCtrl.
     */
    val _showMidiCtrl = MutableStateFlow(false)
    val showMidiCtrl: StateFlow<Boolean> = _showMidiCtrl.asStateFlow()

    private val _expandedFAB = MutableStateFlow(false)
    val expandedFAB: StateFlow<Boolean> = _expandedFAB.asStateFlow()

    private val _showSearchMenu = MutableStateFlow(false)
    val showSearchMenu: StateFlow<Boolean> = _showSearchMenu.asStateFlow()

    // --- State pour le Pop-up de métadonnées manquantes ---
    private val _missingMetadataModalMessage = MutableStateFlow("")
    val missingMetadataModalMessage: StateFlow<String> = _missingMetadataModalMessage.asStateFlow()

    private var _mediaPlayer by mutableStateOf<MediaPlayerController?>(null)
    private val _isPlay = MutableStateFlow(false)
    val isPlay: StateFlow<Boolean> = _isPlay.asStateFlow()

    private val _isPos = MutableStateFlow(false)
    val isPos: StateFlow<Boolean> = _isPos.asStateFlow()

    private val _isDragging = MutableStateFlow(false)
    val isDragging: StateFlow<Boolean> = _isDragging.asStateFlow()

    private val _currentPos = MutableStateFlow(0f)
    val currentPos: StateFlow<Float> = _currentPos.asStateFlow()

    /**
     * Duration starts at 1f and volume at full level.
     */
    private val _duration = MutableStateFlow(1f)
    val duration: StateFlow<Float> = _duration.asStateFlow()

    private val _volumeLevel = MutableStateFlow(1f)
    val volumeLevel: StateFlow<Float> = _volumeLevel.asStateFlow()

    private val _isPlayMid = MutableStateFlow(false)
    val isPlayMid: StateFlow<Boolean> = _isPlayMid.asStateFlow()

    private val _canUpdPositionFromPartition = MutableStateFlow(true)
    val canUpdPositionFromPartition: StateFlow<Boolean> = _canUpdPositionFromPartition.asStateFlow()

    private val _dcDone = MutableStateFlow(false)
    val dcDone: StateFlow<Boolean> = _dcDone.asStateFlow()

    private val _dsDone = MutableStateFlow(false)
    val dsDone: StateFlow<Boolean> = _dsDone.asStateFlow()

    private val _tuoTimestamps = MutableStateFlow<List<Long>>(emptyList())
    val tuoTimestamps: StateFlow<List<Long>> = _tuoTimestamps.asStateFlow()

    private val _midiMarkersList = MutableStateFlow<List<MidiMarkers>>(emptyList())
    val midiMarkersList: StateFlow<List<MidiMarkers>> = _midiMarkersList.asStateFlow()

    private val _activeIndex = MutableStateFlow(-1)
    val activeIndex: StateFlow<Int> = _activeIndex.asStateFlow()

    // ÉTAT POUR LE CYCLE A-B
    // LoopRange nullable. null signifie que la boucle n'est pas active.
    // LoopRange stocke la borne de début (A) et la borne de fin (B) de la boucle.
    private val _loopingState = MutableStateFlow<LoopRange?>(null)
    val loopingState: StateFlow<LoopRange?> = _loopingState.asStateFlow()

    private val _abModeState = MutableStateFlow(ABModeState.IDLE)
    val abModeState: StateFlow<ABModeState> = _abModeState.asStateFlow() // IDLE au début

    private val _gridCount = MutableStateFlow<Int>(0)
    private val gridCount: StateFlow<Int> = _gridCount.asStateFlow()

    // --- State pour le Sheet ---
    private val _tuoEditState = MutableStateFlow<TUOEditState>(TUOEditState())
    val tuoEditState: StateFlow<TUOEditState> = _tuoEditState.asStateFlow()

    private var currentNoteIndex by mutableStateOf(0)

    private val _isParsing = MutableStateFlow(false)
    val isParsing: StateFlow<Boolean> = _isParsing.asStateFlow()

    /**
     * Each stanza number becomes nbStanzas.value pages indexed 0 to n-1. Example: stanzas [1, 2]
     * with 3 stanzas give 6 pages. nbStanzas is read, not combined, so a count change alone does
     * not rebuild the list.
     */
    private val playlistPages: StateFlow<List<PlaylistPage>> = playlistStanzas.map { stanzas ->
        stanzas.mapIndexed { _, stanzaNum ->
            buildList {
                repeat(nbStanzas.value) {
                    val addHairPinOnChorus = prefs.getBoolean(Properties.KEY_HAIRPIN, false)
                    val addHairPinOnVerse = prefs.getBoolean(Properties.KEY_HAIRPIN_VERSE, false)

                    // Stanza 1 uses the chorus hairpin setting and any other stanza the verse
                    // setting; both are read from prefs for each page.
                    if ((stanzaNum == 1 && addHairPinOnChorus) || (stanzaNum != 1 && addHairPinOnVerse)) {
                        add(
                            PlaylistPage(
                                activePageidx = it,
                                activePageStanzaNum = stanzaNum,
                                addHairPin = true
                            )
                        )
                    } else {
                        add(PlaylistPage(it, stanzaNum))
                    }
                }
            }
        }.flatten()
    }
        .stateIn(
            scope = screenModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )


    /**
     * Reads the current value and discards it; the eager stateIn keeps it up to date.
     */
    internal fun updatePlaylistPages() {
        this.playlistPages.value
    }

    private val _activePageIndex = MutableStateFlow(0)
    val activePageIndex: StateFlow<Int> = _activePageIndex.asStateFlow()

}
