/*
 * Keeps a playlists JSON file and the in-memory playlist state in step. Adding a song decodes the
 * file on the IO dispatcher, picks a target playlist, appends an entry unless its path is already
 * there, and rewrites the whole file. It then updates playlistNames and the selection, and
 * refreshes. The membership check reads playlistsUi, not the file.
 */
package unnamed

import cafe.adriel.voyager.core.model.ScreenModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.data.PlaylistSongEntry
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.data.PlaylistsFile

class SharedScreenModel(
    private val fileRepository: FileRepository,
    private val playlistFilename: String,
    val playlistNames: MutableStateFlow<List<String>>,
    val selectedPlaylist: MutableStateFlow<String>,
    private val playlistsUi: StateFlow<List<PlaylistUi>>,
    private val jsonFormat: Json,
) : ScreenModel {

    /**
     * Returns null on any exception from reading, decoding or writing. Otherwise the boolean is
     * true when the path was already present and nothing was written.
     */
    suspend fun addSongToPlaylist(
        songTitle: String,
        path: String,
        stanzas: List<Int> = emptyList()
    ): AddToPlaylistResult? = withContext(Dispatchers.IO) {
        try {
            val appFolder = fileRepository.getAppPublicFolder()
            val file = File(appFolder, playlistFilename)

            // A missing or blank file counts as having no playlists, so the first add creates the
            // file.
            val data = if (file.exists() && file.readText().isNotBlank()) {
                jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
            } else {
                PlaylistsFile(playlist = emptyList())
            }

            // Without a selection, use the first existing playlist, then a default name.
            val targetName = selectedPlaylist.value.ifBlank {
                data.playlist.firstNotNullOfOrNull { it.keys.firstOrNull() } ?: "Ma playlist"
            }

            // Each playlist is a single-key map. An index of -1 means the target name is new.
            val index = data.playlist.indexOfFirst { it.containsKey(targetName) }
            val currentSongs = if (index != -1) data.playlist[index][targetName] ?: emptyList() else emptyList()

            // Duplicates are matched by path only, so the same path with different stanzas is not
            // added again.
            if (currentSongs.any { it.path == path }) return@withContext AddToPlaylistResult(targetName, true)

            val drawerItem = drawerItems.value.find { it.path == path }
            val canonicalTitle = drawerItem?.title ?: songTitle
            // The position is one past the current count; three songs give 4.
            val newEntry = PlaylistSongEntry(currentSongs.size + 1, canonicalTitle, path, stanzas)
            val updatedPlaylistMap = mapOf(targetName to (currentSongs + newEntry))

            // Replacing at the index keeps the playlist's place in the file, while a new name goes
            // last.
            val updatedPlaylists = if (index >= 0) {
                data.playlist.toMutableList().apply { this[index] = updatedPlaylistMap }
            } else {
                data.playlist.toMutableList() + updatedPlaylistMap
            }

            file.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), PlaylistsFile(updatedPlaylists)))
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
     * Returns false when no playlist has the selected name.
     */
    fun isSongInSelectedPlaylist(path: String): Boolean {
        val current = selectedPlaylist.value
        val pl = playlistsUi.value.find { it.name == current } ?: return false
        return pl.songs.any { it.entry.path == path || it.item?.path == path }
    }
}
