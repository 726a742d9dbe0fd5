/*
 * Keeps the state that several screens read and change together: the open song and its stanza,
 * search filtering, the active playlist, QR code display, editor and view toggles, and
 * synchronized lyric syllables. Private mutable holders are exposed as read-only Compose State or
 * StateFlow, and callers change them only through the setter methods. setFileContent is the entry
 * point when a song opens, and it picks the stanza and border colour from the active playlist.
 * loadPlaylistFromQrCode turns scanned text into a saved, selected and started playlist. Of all
 * these flags, only full screen is written to Settings.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.midi.FMediaPlayer
import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.ui.ThemeDefaults
import mg.dot.pelvoro.ui.findMatchingSong
import mg.dot.pelvoro.ui.parseRawTextToEntries
import mg.dot.pelvoro.ui.parseVerses
import mg.dot.pelvoro.ui.toColorOrDefault

/**
 * As a Voyager ScreenModel, its screenModelScope runs the filteredSongs sharing and is cancelled
 * when the model is disposed.
 */
class SharedScreenModel : ScreenModel {

    private val _stanza = MutableStateFlow(0)
    private val _nbStanzas = MutableStateFlow(0)
    private val _songBorderColor = MutableStateFlow(Color.Transparent)
    private val _hasSongBorder = MutableStateFlow(false)
    private val _playlistActive = MutableStateFlow<String?>(null)
    private val _searchTitle = MutableStateFlow("")
    private val prefs: Settings = Settings()
    private val _activePlaylist = MutableStateFlow<List<ActivePlaylistSong>>(emptyList())
    /**
     * Mirrors _activeFilePath as a flow. setFileContent reads it to decide whether the path
     * changed, so both must be written together.
     */
    private val _activeFilePathFlow = MutableStateFlow("")

    /**
     * Recomputes whenever the search text or drawerItems changes, keeping items whose path
     * contains the text, ignoring case. An empty search keeps every item. Eager sharing starts at
     * construction with an empty list.
     */
    val filteredSongs: StateFlow<List<DrawerItem>> = _searchTitle
        .combine(drawerItems) { search, items ->
            items.filter { it.path.contains(search, ignoreCase = true) }
        }
        .stateIn(screenModelScope, SharingStarted.Eagerly, emptyList())

    private val _fileContent: MutableState<String?> = mutableStateOf(null)
    val fileContent: State<String?> = _fileContent
    private val _isQRCodeVisible: MutableState<Boolean> = mutableStateOf(false)
    val isQRCodeVisible: State<Boolean> = _isQRCodeVisible
    private val _qrData: MutableState<QRData?> = mutableStateOf(null)
    val qrData: State<QRData?> = _qrData
    private val _sourceModeState: MutableState<Boolean> = mutableStateOf(false)
    val sourceModeState: State<Boolean> = _sourceModeState
    private val _isPendingHairPinOnEdit = MutableStateFlow(HairPinEditState(false, 0))
    val isPendingHairPinOnEdit: StateFlow<HairPinEditState> = _isPendingHairPinOnEdit.asStateFlow()
    private val _modeEditor = MutableStateFlow(false)
    val modeEditor: StateFlow<Boolean> = _modeEditor.asStateFlow()
    private val _createMode = MutableStateFlow(false)
    val createMode: StateFlow<Boolean> = _createMode.asStateFlow()
    private val _harmonyView = MutableStateFlow(false)
    val harmonyView: StateFlow<Boolean> = _harmonyView.asStateFlow()
    /**
     * Read once from Settings when the model is built and never updated, unlike isFullScreen,
     * which toggleFullScreen keeps current.
     */
    val isFullScreenV: Boolean = prefs.getBoolean("isFullScreen", false)
    private val _isFullScreen = MutableStateFlow(prefs.getBoolean("isFullScreen", false))
    val isFullScreen: StateFlow<Boolean> = _isFullScreen.asStateFlow()
    val transpositionInterval = MutableStateFlow(0)
    val transpToCInt = MutableStateFlow(0)
    private val _synchronizedSyllables = MutableStateFlow<List<String>>(emptyList())
    val synchronizedSyllables: StateFlow<List<String>> = _synchronizedSyllables.asStateFlow()
    private val _activeFilePath: MutableState<String> = mutableStateOf("")
    val activeFilePath: State<String> = _activeFilePath
    private val _showMidiCtrl = MutableStateFlow(false)
    val showMidiCtrl: StateFlow<Boolean> = _showMidiCtrl.asStateFlow()
    private val _expandedFAB = MutableStateFlow(false)
    val expandedFAB: StateFlow<Boolean> = _expandedFAB.asStateFlow()
    private val _showSearchMenu = MutableStateFlow(false)
    val showSearchMenu: StateFlow<Boolean> = _showSearchMenu.asStateFlow()
    private val _missingMetadataModalMessage = MutableStateFlow<String?>(null)
    val missingMetadataModalMessage: StateFlow<String?> = _missingMetadataModalMessage.asStateFlow()

    /**
     * Returns a pair whose first value is true when a playlist with the same name already exists,
     * ignoring case. In that case nothing is saved and the second value is null. Otherwise the
     * playlist is saved, selected and started, and the second value is whatever startPlaylist
     * returns for the matched songs. The work runs on Dispatchers.IO, and any exception is printed
     * and yields false to null.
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
                // Entries whose query matches no drawer item are dropped. A verse string that
                // parseVerses returns null for gives an empty stanza list, and any other is sorted
                // ascending.
                val songs = entries.mapNotNull { entry ->
                    val item = findMatchingSong(entry.query, drawerItems.value)
                    if (item != null) {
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
        // Hiding also clears the payload, so the next display starts without the old playlist
        // data.
        if (!_isQRCodeVisible.value) _qrData.value = null
    }

    fun showPlaylistQRCode(playlistName: String, rawText: String) {
        _qrData.value = QRData(playlistName, rawText)
        _isQRCodeVisible.value = true
        // Opening the QR code also hides the MIDI controls.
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
        // Saved under the same key read at construction, so the choice is restored the next time
        // the model is built.
        prefs.putBoolean("isFullScreen", enabled)
    }

    fun setTranspositionInterval(interval: Int) {
        transpositionInterval.value = interval
    }

    fun setTranspToC(count: Int) {
        transpToCInt.value = count
    }

    /**
     * Produces one string per TimeUnitObject in measure order, so index i of synchronizedSyllables
     * lines up with the i-th note across all measures. Each object's syllables for the stanza lose
     * their numbered prefixes and are joined with spaces, so "1.2.la" and "lo" become "la lo". An
     * object with no syllables gives an empty string, which keeps the count.
     */
    fun updateSyllablesFromList(measures: List<List<TimeUnitObject>>, stanzaNumber: Int) {
        // Matches one or more digit runs, each followed by a dot, such as "1." or "1.2.".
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

    /**
     * Records the opened song and its text, then picks the stanza and border. isNewSong compares
     * with the previous path through samePath, so reopening the same song keeps its stanza unless
     * that stanza is zero or below. Any new song resets the stanza count to 0. If the active
     * playlist lists this path with stanzas [3, 1], the stanza becomes 1. A new song not in the
     * playlist also gets 1.
     */
    fun setFileContent(content: String?, path: String) {
        val previousPath = _activeFilePathFlow.value
        val isNewSong = !samePath(previousPath, path)

        _fileContent.value = content
        _activeFilePath.value = path
        _activeFilePathFlow.value = path

        val active = _activePlaylist.value
        // Cherche si ce morceau existe dans l'ensemble de la playlist active
        val entry = active.firstOrNull { samePath(it.path, path) }

        if (isNewSong) {
            _nbStanzas.value = 0
        }

        if (entry != null && entry.stanzas.isNotEmpty()) {
            _stanza.value = entry.stanzas.sorted().first()
        } else if (isNewSong || _stanza.value <= 0) {
            _stanza.value = 1
        }

        val availableColors = ThemeDefaults.availableColors
        availableColors.forEach { colorHex ->
            colorHex.toColorOrDefault(Color.Gray)
        }

        // The border is set only while a playlist is active and contains this path. Otherwise the
        // previous colour and flag stay as they are.
        if (_playlistActive.value != null) {
            val inPlaylist = active.any { samePath(it.path, path) }
            if (inPlaylist) {
                val playlistColors = ThemeDefaults.availableColors.map { hex ->
                    hex.toColorOrDefault(Color.Gray)
                }
                // Picks a random theme colour at 60% opacity, so the border can differ each time
                // the same song opens.
                val randomColor = playlistColors.random().copy(alpha = 0.6f)
                _songBorderColor.value = randomColor
                _hasSongBorder.value = true
            }
        }
    }

    fun toggleSourceMode() {
        _sourceModeState.value = !_sourceModeState.value
    }

    /**
     * Builds a fresh State from the current path on each call, so it does not follow later path
     * changes. It holds null when the path is blank. Only the file name after the last slash or
     * backslash goes into the link.
     */
    fun getQrCodeContent(): State<String?> {
        return mutableStateOf(_activeFilePath.value.takeIf { it.isNotBlank() }?.let {
            // Encode un Deep Link : on enlève le chemin pour ne garder que le nom du fichier
            val fileName = it.substringAfterLast("/").substringAfterLast("\\")
            "pelvoro://song?file=${encodeQueryValue(fileName)}"
        })
    }

    /**
     * Percent-encodes the UTF-8 bytes: ASCII letters, digits and "-_.~" pass through, and every
     * other byte becomes %XX in upper case. Masking with 0xFF turns negative bytes into 0 to 255.
     * For example, "a b.mid" gives "a%20b.mid" and "é" gives "%C3%A9".
     */
    private fun encodeQueryValue(value: String): String =
        value.encodeToByteArray().joinToString("") { b ->
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            // The c < 0x80 test keeps a non-ASCII byte such as 0xE9 from passing as a letter once
            // it is turned into a Char.
            if (c < 0x80 && (ch.isLetterOrDigit() || ch in "-_.~")) ch.toString()
            else "%" + c.toString(16).uppercase().padStart(2, '0')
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
        // Opening the search menu also clears the active playlist, and closing the menu leaves the
        // playlist as it is.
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

    /**
     * Backed by Compose state, so composables that read mediaPlayer recompose when it changes.
     */
    private var _mediaPlayer: FMediaPlayer? by mutableStateOf(null)

    val mediaPlayer: FMediaPlayer?
        get() = _mediaPlayer

}
