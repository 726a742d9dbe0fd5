/*
 * Shared UI state for the Voyager screens: most values are a private MutableStateFlow with a
 * read-only StateFlow view, while a few flows are public and mutable so callers can write them
 * directly. Playlist data comes from a JSON file in the app's public folder. refreshAllPlaylists
 * decodes that file with jsonFormat into _playlistsRaw on the IO dispatcher, and startPlaylist
 * fills the active song list and sets the starting stanza. The stanza helpers step through
 * allowedStanzas.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.model.ScreenModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.data.PlaylistWithSongs
import mg.dot.pelvoro.data.PlaylistsFile
import mg.dot.pelvoro.solfa.TimeUnitObject

/** ViewModel partagé entre les différents écrans Voyager. */
class SharedScreenModel : ScreenModel {

    /**
     * Created once when the model is constructed, and used to find the app's public folder where
     * the playlist file lives.
     */
    private val fileRepository = FileRepository(MyLoader().getCtx())

    private val _nextLabel = MutableStateFlow("")
    val nextLabel: StateFlow<String> = _nextLabel
    private val _prevLabel = MutableStateFlow("")
    val prevLabel: StateFlow<String> = _prevLabel
    private val _loadFile = MutableStateFlow("")
    val loadFile: StateFlow<String> = _loadFile

    private val _measure = MutableStateFlow("")
    val measure: StateFlow<String> = _measure
    private val _songTitle = MutableStateFlow("")
    val songTitle: StateFlow<String> = _songTitle
    private val _stanza = MutableStateFlow(1)
    val stanza: StateFlow<Int> = _stanza
    private val _songKey = MutableStateFlow("")
    val songKey: StateFlow<String> = _songKey
    private val _transposeTo = MutableStateFlow("None")
    val transposeTo: StateFlow<String> = _transposeTo
    private val _transposeAsIf = MutableStateFlow("")
    val transposeAsIf: StateFlow<String> = _transposeAsIf
    private val _songAuthor = MutableStateFlow("")
    val songAuthor: StateFlow<String> = _songAuthor
    private val _songComposer = MutableStateFlow("")
    val songComposer: StateFlow<String> = _songComposer
    private val _songRhythm = MutableStateFlow("")
    val songRhythm: StateFlow<String> = _songRhythm
    private val _nbStanzas = MutableStateFlow(1)
    val nbStanzas: StateFlow<Int> = _nbStanzas
    private val _tuoList = MutableStateFlow<List<TimeUnitObject>>(emptyList())

    val tuoList: StateFlow<List<TimeUnitObject>> = _tuoList

    /**
     * Starts as a one-element list holding an empty string, not as an empty list, so its size is 1
     * before anything is set.
     */
    private val _playlist = MutableStateFlow(listOf(""))
    val playlist: StateFlow<List<String>> = _playlist
    private val _nextPlayed = MutableStateFlow(1)
    val nextPlayed: StateFlow<Int> = _nextPlayed
    /**
     * hasMarker is bound to the flow instance that exists at construction, so updates must go
     * through _hasMarker.value for hasMarker readers to see them.
     */
    var _hasMarker = MutableStateFlow(true)
    val hasMarker: StateFlow<Boolean> = _hasMarker

    // Couleur de la bordure
    private val _songBorderColor = MutableStateFlow(Color.Black)
    val songBorderColor: StateFlow<Color> = _songBorderColor

    // Présence de la bordure
    private val _hasSongBorder = MutableStateFlow(true)
    val hasSongBorder: StateFlow<Boolean> = _hasSongBorder

    /**
     * Nom de la playlist active.
     * Null si aucune playlist n'est active.
     */
    private val _playlistActive = MutableStateFlow<String?>(null)
    val playlistActive: StateFlow<String?> = _playlistActive

    // Définit la playlist active ; la bordure n'est affichée que si une playlist est active
    fun setPlaylistActive(playlistName: String?) {
        // Any non-null name turns the border on, even an empty one, so "" shows the border and
        // null hides it.
        _playlistActive.value = playlistName
        if (playlistName != null) {
            _hasSongBorder.value = true
        } else {
            _hasSongBorder.value = false
        }
    }

    /**
     * Public and mutable, so screens can write the search text directly while others observe
     * searchTitle.
     */
    val _searchTitle = MutableStateFlow("")
    val searchTitle: StateFlow<String> = _searchTitle

    private val _drawerItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val drawerItems: StateFlow<List<DrawerItem>> = _drawerItems

    private val _currentBpmFlow = MutableStateFlow(120f) // Valeur par défaut
    val currentBpmFlow: StateFlow<Float> = _currentBpmFlow

    fun setBpmFlow(newBpm: Float) {
        _currentBpmFlow.value = newBpm
    }

    /**
     * Returns the same read-only flow as currentBpmFlow, whose value starts at 120 until
     * setBpmFlow is called.
     */
    fun getBpmFlow(): StateFlow<Float> {
        return currentBpmFlow
    }

    private val _optimColGrid = MutableStateFlow(0)
    /**
     * Read-only view of _optimColGrid, which starts at 0 until setOptimColGrid writes a count.
     */
    val optimColNbGrid: StateFlow<Int> = _optimColGrid

    fun setOptimColGrid(nbGrid: Int) {
        _optimColGrid.value = nbGrid
    }

    fun getOptimColGrid(): StateFlow<Int> {
        return optimColNbGrid
    }

    private val _internalItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val internalItems: StateFlow<List<DrawerItem>> = _internalItems
    private val _externalItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val externalItems: StateFlow<List<DrawerItem>> = _externalItems

    private val _measureInt = MutableStateFlow(1)
    val measureInt: StateFlow<Int> = _measureInt
    fun setMeasureInt(measure: Int) { _measureInt.value = measure }

    private val _silentDurationBefore = MutableStateFlow(0)
    val silentDurationBefore: StateFlow<Int> = _silentDurationBefore
    fun setSilentDurBefr(silent: Int) { _silentDurationBefore.value = silent }

    private val _playlistItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val playlistItems: StateFlow<List<DrawerItem>> = _playlistItems

    private val _favItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    val favItems: StateFlow<List<DrawerItem>> = _favItems

    /**
     * Only the file name is stored here; refreshAllPlaylists resolves it inside the app's public
     * folder.
     */
    internal val playlistFilename = "playlist.json"

    /**
     * These flows are exposed mutable, so any holder of the model can assign their values without
     * a setter.
     */
    val playlistNames    = MutableStateFlow<List<String>>(emptyList())
    val selectedPlaylist = MutableStateFlow("")
    val currentPlaylistRawText = MutableStateFlow("")
    val playlistSectionExpanded   = MutableStateFlow(false)

    val expandedPlaylistNames = MutableStateFlow<Set<String>>(emptySet())

    fun togglePlaylistSection() {
        playlistSectionExpanded.value = !playlistSectionExpanded.value
    }

    /** Expand/collapse une playlist individuelle */
    fun togglePlaylistExpanded(name: String) {
        val current = expandedPlaylistNames.value
        // Builds a new set instead of changing the old one, so the StateFlow sees a different
        // value and emits. For example, {"A"} toggled with "A" gives {}, and toggled with "B"
        // gives {"A","B"}.
        expandedPlaylistNames.value = if (name in current) current - name else current + name
    }

    private val _playlistsUi = MutableStateFlow<List<PlaylistUi>>(emptyList())
    val playlistsUi: StateFlow<List<PlaylistUi>> = _playlistsUi

    /** Données brutes lues depuis le fichier de playlists */
    private val _playlistsRaw = MutableStateFlow<List<PlaylistWithSongs>>(emptyList())

    /** Chansons de la playlist active */
    private val _activePlaylist = MutableStateFlow<List<ActivePlaylistSong>>(emptyList())

    /**
     * Recharge _playlistsRaw depuis le fichier de playlists du dossier public de l'application.
     * Fichier absent ou vide : la liste est vidée.
     */
    private suspend fun refreshAllPlaylists() {
        // File reading and decoding run on the IO dispatcher, and the caller suspends until they
        // finish.
        withContext(Dispatchers.IO) {
            try {
                val folder = fileRepository.getAppPublicFolder()
                val file   = File(folder, playlistFilename)
                // A missing file, or one holding only whitespace, counts as no playlists. The text
                // is read here and then read again for decoding.
                if (!file.exists() || file.readText().isBlank()) {
                    _playlistsRaw.value = emptyList()
                    // Leaves only the withContext block, which is also the end of the function.
                    return@withContext
                }
                val data = jsonFormat.decodeFromString(
                    PlaylistsFile.serializer(), file.readText()
                )
                // Each element of data.playlist is a map from playlist name to songs, and all the
                // maps are flattened into one list. For example, [{A:s1, B:s2}, {C:s3}] gives
                // three entries A, B and C.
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
        // Songs with a blank path are dropped before activation, so [("", [2]), ("x", [3,1])]
        // activates only "x".
        val valid = songs.filter { it.path.isNotBlank() }
        _activePlaylist.value = valid
        val first = valid.firstOrNull()
        if (first != null) {
            // Picks the smallest stanza number, so stanzas [3,1,2] give 1. If no song is valid,
            // the stanza stays unchanged and null is returned.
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

    private val _playlistStanzas = MutableStateFlow<List<Int>>(emptyList())
    val playlistStanzas: StateFlow<List<Int>> = _playlistStanzas

    private val _allowedStanzas = MutableStateFlow<List<Int>>(emptyList())
    val allowedStanzas: StateFlow<List<Int>> = _allowedStanzas
    /**
     * These return the first larger value and the last smaller value in list order. With allowed
     * [1,3,5] and current 3, next gives 5 and prev gives 1. At the ends, next(5) and prev(1) give
     * null.
     */
    fun nextAllowedStanza(current: Int): Int? = allowedStanzas.value.firstOrNull { it > current }
    fun prevAllowedStanza(current: Int): Int? = allowedStanzas.value.lastOrNull  { it < current }

    /**
     * ignoreUnknownKeys lets a playlist file with extra fields still decode, and encodeDefaults
     * writes properties even when they hold their default values.
     */
    internal val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

}
