/*
 * Deletes, renames and saves playlists stored in one JSON file, decoded as a PlaylistsFile whose
 * playlist is a list of maps keyed by playlist name. The file lives in the folder from
 * fileRepository.getAppPublicFolder(). Delete and rename read the whole file, rebuild the list,
 * write it back, then update expandedPlaylistNames and reload state through loadPlaylists. Delete
 * starts its own IO coroutine in screenModelScope. Rename and save are suspend functions that
 * callers run from a coroutine.
 */
package unnamed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.PlaylistsFile

/**
 * Business logic ScreenModel for playlist management.
 */
class SharedScreenModel(
    private val fileRepository: FileRepository,
) : ScreenModel {

    // Tracks which playlist accordion items are expanded
    val expandedPlaylistNames = MutableStateFlow<Set<String>>(emptySet())

    private val playlistFilename = "ie5wfubu_${BuildKonfig.NAME_LOWER}_playlists.json"
    /**
     * ignoreUnknownKeys lets decoding accept files that carry extra fields instead of throwing.
     */
    private val jsonFormat = Json {
        ignoreUnknownKeys = true
        prettyPrint = true                // keeps JSON readable on disk
    }

    /**
     * Delete a playlist by name from the JSON file and update the UI.
     */
    fun deletePlaylist(playlistName: String) {
        screenModelScope.launch(Dispatchers.IO) {
            try {
                val folder = fileRepository.getAppPublicFolder()
                val file = File(folder, playlistFilename)
                // A missing or blank file ends the call with nothing written and no state changed,
                // since decoding empty text would throw.
                if (!file.exists() || file.readText().isBlank()) return@launch

                val currentData = jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
                // Drops every map that holds the name, so a name repeated across several maps
                // disappears from all of them.
                val updatedList = currentData.playlist.filterNot { map -> playlistName in map }

                file.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), PlaylistsFile(updatedList)))

                expandedPlaylistNames.value = expandedPlaylistNames.value - playlistName

                // With no playlists left, the selection fields are cleared directly instead of
                // calling loadPlaylists.
                if (updatedList.isEmpty()) {
                    playlistNames.value = emptyList()
                    selectedPlaylist.value = ""
                    currentPlaylistRawText.value = ""
                    refreshAllPlaylists()
                } else {
                    loadPlaylists()
                }
            } catch (e: Exception) {
                // Any exception is printed and swallowed, so a failure before the write leaves
                // both the file and the UI state untouched.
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
        // The save runs on the IO dispatcher and passes this model to savePlaylistContent as
        // sharedModel.
        withContext(Dispatchers.IO) {
            savePlaylistContent(rawText = rawText, sharedModel = this@SharedScreenModel, playlistName = playlistName)
        }
    }

}
