/*
 * Holds the shared state for the screens: drawer items, an ordered playlist of paths and a
 * favorites list, each kept in a state flow. The toggle and move methods copy the current list,
 * change the copy, publish it, and then launch a save with the list and its name. loadItems fills
 * the drawer items and reloads both path lists from JSON files in the app's public folder, each in
 * its own coroutine. removeSongFromPlaylist edits playlists.json directly on the IO dispatcher.
 */
package unnamed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistsFile
import mg.dot.pelvoro.data.getCombinedList

class SharedScreenModel(
    internal val fileRepository: FileRepository,
) : ScreenModel {
    private val _drawerItems = MutableStateFlow<List<DrawerItem>>(emptyList())
    internal val playlistFilename: String = "playlists.json"
    private val _playlistPaths = MutableStateFlow<List<String>>(emptyList())
    private val _favoritePaths = MutableStateFlow<List<String>>(emptyList())
    /**
     * Uses the default Json instance for both reading and writing PlaylistsFile.
     */
    internal val jsonFormat: Json = Json
    private val filteredSongs: StateFlow<List<DrawerItem>> = _drawerItems.asStateFlow()

    /**
     * Returns quietly if playlists.json does not exist, and any read, parse or write exception is
     * printed and swallowed.
     */
    suspend fun removeSongFromPlaylist(playlistName: String, path: String) = withContext(Dispatchers.IO) {
        try {
            val folder = fileRepository.getAppPublicFolder()
            val file = File(folder, playlistFilename)
            if (!file.exists()) return@withContext

            val currentData = jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
            val updatedList = currentData.playlist.map { map ->
                if (map.containsKey(playlistName)) {
                    // A map that holds the key is replaced by a one-entry map of that playlist
                    // minus every song whose path matches.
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

    /**
     * The save runs in the background and is not awaited, so the caller returns before anything is
     * written.
     */
    fun saveItToDisk(list: List<String>, name: String) {
        screenModelScope.launch { saveItToDiskJob(list, name, fileRepository) }
    }

    /**
     * Toggles the path: it is added at the end if absent, and otherwise its first occurrence is
     * removed.
     */
    fun toPlaylist(path: String) {
        val current = _playlistPaths.value.toMutableList()
        if (current.contains(path)) current.remove(path) else current.add(path)
        _playlistPaths.value = current
        saveItToDisk(current, "playlist")
    }

    fun moveUp(index: Int) {
        // Index 0 is left alone, so moving [a, b, c] up at index 2 gives [a, c, b].
        if (index > 0) {
            val current = _playlistPaths.value.toMutableList()
            val item = current.removeAt(index)
            current.add(index - 1, item)
            _playlistPaths.value = current
            saveItToDisk(current, "playlist")
        }
    }

    /**
     * The index must be within bounds, or removeAt throws; there is no guard here as there is in
     * moveUp and moveDown.
     */
    fun moveToTop(index: Int) {
        val current = _playlistPaths.value.toMutableList()
        val item = current.removeAt(index)
        current.add(0, item)
        _playlistPaths.value = current
        saveItToDisk(current, "playlist")
    }

    // Descend l'élément d'un cran dans la playlist
    fun moveDown(index: Int) {
        val current = _playlistPaths.value.toMutableList()
        // The last index is skipped, so moving [a, b, c] down at index 1 gives [a, c, b].
        if (index < current.size - 1) {
            val item = current.removeAt(index)
            current.add(index + 1, item)
            _playlistPaths.value = current
            saveItToDisk(current, "playlist")
        }
    }

    // Indique si le chemin figure dans la playlist
    fun isInPlaylist(path: String): Boolean = _playlistPaths.value.contains(path)


    fun toFavorite(path: String) {
        val current = _favoritePaths.value.toMutableList()
        if (current.contains(path)) current.remove(path) else current.add(path)
        _favoritePaths.value = current
        saveItToDisk(current, "favoris")
    }

    /**
     * The three coroutines run with no ordering between them.
     */
    fun loadItems() {
        screenModelScope.launch { _drawerItems.value = getCombinedList(fileRepository) }

        loadPlaylistFromDisk("favoris")
        loadPlaylistFromDisk("playlist")
    }

    private fun loadPlaylistFromDisk(name: String) {
        screenModelScope.launch {
            val message: String
            try {
                val tFilePath = "${fileRepository.getAppPublicFolder()}/$name.json"
                val jsonString = fileRepository.readFileContent(tFilePath)
                // A blank file leaves the current list unchanged.
                if (jsonString.isNotBlank()) {
                    // Strips the wrapper key, braces, brackets and quotes, so a file like
                    // {"playlist":["x","y"]} becomes x,y.
                    val cleaned = jsonString
                        .replace("{\"$name\":", "")
                        .replace("}", "")
                        .replace("[", "")
                        .replace("]", "")
                        .replace("\"", "")

                    val paths = cleaned.split(",")
                        .map { it.trim() }
                        .filter { it.isNotBlank() } // On filtre juste le vide
                    // Any other name is parsed but updates neither flow.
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
}
