package unnamed

import androidx.compose.foundation.ScrollState
import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import mg.dot.pelvoro.data.PlaylistSongEntry
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

// This file shows the last part of the SharedScreenModel class. It covers the
// voice instrument setting, the playlist page state, stanza and song navigation,
// and the small nested data types and helpers used by the model.
// Members of the class used here and declared in other parts:
//   fun nextAllowedStanza(current: Int): Int?
//   fun prevAllowedStanza(current: Int): Int?
//   private fun get_mediaPlayer(): FMediaPlayer?
//   fun getNextPlaylistItemPath(): String?
//   fun getPrevPlaylistItemPath(): String?
//   fun reset()
//   fun setStanza(theStanza: Int)
class SharedScreenModel : ScreenModel {
    
    data class HairPinData(val symbol: Char, val startGrid: Int, val endGrid: Int)
    data class HairPinEditState(val isPending: Boolean = false, val gridIndex: Int = 0)

    /**
     * -1 in either field means that end of the loop is not set yet.
     */
    data class LoopRange(val first: Int = -1, val second: Int = -1)

    data class QRData(
        val playlistName: String? = null,
        val rawText: String? = null
    )

    data class AddToPlaylistResult(
        val playlistName: String,
        val alreadyPresent: Boolean
    )

    data class PlaylistPage(
        val path: String,
        val songTitle: String = "",
        val stanzas: List<Int> = emptyList()
    )

    val playlistPages: StateFlow<List<PlaylistPage>> = _playlistPages.asStateFlow()

    private val _activePageIndex = MutableStateFlow(0)
    val activePageIndex: StateFlow<Int> = _activePageIndex.asStateFlow()
    fun setActivePageIndex(index: Int) {
        /**
         * The index is stored as given, with no bounds check against playlistPages.
         */
        _activePageIndex.value = index
    }

    fun getVoiceInstrument(): Int {
        val defaultProgram = 0
        // Program 0 is returned when no voice instrument has been saved yet.
        return prefs.getInt("voice_instrument", defaultProgram)
    }

    fun saveVoiceInstrument(program: Int) {
        // The setting is stored first, so it persists even when no media player exists; a live
        // player also switches instrument at once.
        prefs.putInt("voice_instrument", program)
        get_mediaPlayer()?.changeInstru(program)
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
            // Scrolling back to the top is launched in the caller's scope because animateScrollTo
            // suspends; a null scroll state just skips it.
            coroutineScope.launch { scrollState?.animateScrollTo(0) }
        } else {
            getNextPlaylistItemPath()?.let { path ->
                if (path.isNotBlank()) {
                    // Reset runs before loading so the new song starts from clean state rather
                    // than the old stanza or loop settings.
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
    enum class ABModeState {
        IDLE,
        WAITING_FOR_A,
        WAITING_FOR_B,
        LOOP_ACTIVE
    }
    /**
     * Selects display text for playlist song (chant + optional stanza list)
     */
    private fun selectPlaylistLabel(song: PlaylistSongEntry): String {
        val stanzasStr = when {
            song.stanzas.isNotEmpty() -> song.stanzas.joinToString(",")
            else -> ""
        }
        // With stanzas 1 and 3 the label is "chant:1,3"; with none it is the chant alone.
        return if (stanzasStr.isNotBlank()) "${song.chant}:$stanzasStr" else song.chant
    }
    private fun cleanSyllable(cleanPrefixRegex: Regex, syllable: String) = syllable
        .replace(cleanPrefixRegex, "")
        .trim()

    // A hairpin starts with "<" or ">", or with a "cres"/"dim" marking.
    private fun isStartToken(s: String): Boolean {
        val m = s.trim()
        // Tokens are trimmed first, so " < " still counts as a start; the text checks ignore case
        // and match anywhere, so "Crescendo" and "dim." both qualify.
        return m == "<"
                || m == ">"
                || m.contains("cres", ignoreCase = true)
                || m.contains("dim", ignoreCase = true)
    }

}
