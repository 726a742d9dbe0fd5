package unnamed

import cafe.adriel.voyager.core.model.ScreenModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.PlaylistSongEntry
import mg.dot.pelvoro.data.PlaylistsFile

class SharedScreenModel : ScreenModel {

    private val fileRepository = FileRepository()
    private val playlistsRepository = PlaylistsRepository(fileRepository)

    /**
     * JSON renderer with defaults used across the app for encoding/decoding
     *
     * - ignoreUnknownKeys = true: keeps parsing forward-compatible if the JSON
     * gains new properties. Otherwise the parser would throw an exception when it
     * encounters a field that isn't present in our data classes.
     *
     * - prettyPrint = true: produces readable JSON so files are easier to inspect.
     */
    private val jsonFormat = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * Emits the list of playlist names for the UI to render.
     * The underlying value is replaced with a `List<String>`.
     */
    private val playlistNames =
        MutableStateFlow<List<String>>(emptyList())

    /**
     * The currently selected playlist name. Observed by the UI to highlight the
     * selected playlist and to load songs for this playlist. Stored as a simple
     * `String` (playlist name). Use an empty string to denote no selection.
     */
    private val selectedPlaylist =
        MutableStateFlow<String>("")

    /**
     * The editable text area content showing the songs of the currently selected
     * playlist: entries separated by "; " and each entry formatted as
     * `filename.ext(drumLanes)`.
     *
     * This allows the UI to keep a simple textual editor while other fields hold
     * structured data.
     */
    private val currentPlaylistRawText =
        MutableStateFlow<String>("")

    /**
     * The filename (without directory) used for the app-specific playlists file.
     */
    private val playlistFilename = "playlists" + SONG_FILE_EXTENSION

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
        try {
            val publicFolder = fileRepository.getAppPublicFolder()
            val playlistsFile = File(publicFolder, playlistFilename)
            // If file is missing or empty, write a sample.
            if (!playlistsFile.exists() || playlistsFile.readText().isBlank()) {
                val demoJson = PlaylistsFile(
                    listOf(
                        mapOf(
                            "Dimanche Matin" to listOf(
                                PlaylistSongEntry(1, "ews77", "assets://ews-77.txt", emptyList()),
                                PlaylistSongEntry(2, "ffpm77", "assets://ffpm-77.txt", listOf(1, 2, 3, 4)),
                                PlaylistSongEntry(2, "ffpm78", "assets://ffpm-78.txt", listOf(2)),
                            )
                        )
                    )
                )
                playlistsFile.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), demoJson))
            }
            val json = playlistsFile.readText()
            // A blank file can only remain if the sample write above left it empty. Returning here
            // leaves playlistNames and the selection at their previous values.
            if (json.isBlank()) return
            val parsed = jsonFormat.decodeFromString(PlaylistsFile.serializer(), json)
            // Extract just the playlist keys
            val names = parsed.playlist.flatMap { it.keys }
            playlistNames.value = names
            refreshAllPlaylists()

            if (names.isEmpty()) return

            // Keep a selected playlist if it still exists, otherwise pick first one.
            val selected = if (selectedPlaylist.value in names) selectedPlaylist.value else names.first()
            selectPlaylist(selected)
        } catch (e: Exception) {
            // Any failure is only printed. The state flows keep whatever values they held before
            // the call.
            e.printStackTrace()
            // If any failure happens we keep the app usable (UI can still show an empty list).
        }
    }

    /**
     * Select the given playlist and load its songs into `currentPlaylistRawText`.
     * If the playlist doesn't exist in the stored data the text is set empty.
     */
    suspend fun selectPlaylist(name: String) {
        // The name is set before the file is read. If reading fails, the new name stays selected
        // while currentPlaylistRawText keeps the previous playlist's text.
        selectedPlaylist.value = name
        try {
            val publicFolder = fileRepository.getAppPublicFolder()
            val playlistsFile = File(publicFolder, playlistFilename)
            if (!playlistsFile.exists()) return

            val parsed = jsonFormat.decodeFromString(PlaylistsFile.serializer(), playlistsFile.readText())
            // find the map that contains the requested playlist key
            val songsEntry = parsed.playlist.firstOrNull { it.containsKey(name) }
            // An unknown name or a missing file entry yields an empty song list, so the editor
            // text becomes "".
            val songs = songsEntry?.get(name) ?: emptyList()

            // Convert structured entries into the simple textual representation the UI editor expects:
            // "filename.ext" or "filename.ext(1,2,3)" for drumLanes
            val rawText = songs.joinToString("; ") { entry ->
                val base = entry.filename
                // For example, filename "ffpm77" with drumLanes [1, 2, 3, 4] renders as
                // "ffpm77(1,2,3,4)". Filename "ews77" with no lanes stays "ews77", and the two
                // join as "ffpm77(1,2,3,4); ews77".
                if (entry.drumLanes.isNotEmpty()) {
                    "$base(${entry.drumLanes.joinToString(",")})"
                } else base
            }
            currentPlaylistRawText.value = rawText
        } catch (e: Exception) {
            // Failures are only printed, and the previous editor text stays in place.
            e.printStackTrace()
        }
    }

    /**
     * Create a new playlist with the given name and persist the change to disk.
     * If a playlist with the same name already exists, this method does nothing.
     */
    suspend fun createPlaylist(newName: String) {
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
            // The whole file is rewritten with the merged structure, not appended to.
            playlistsFile.writeText(jsonFormat.encodeToString(PlaylistsFile.serializer(), newFile))

            // Refresh UI
            loadPlaylists()
            // select the newly created playlist
            selectPlaylist(newName)
        } catch (e: Exception) {
            // If the write fails, nothing is reloaded and the selection does not change.
            e.printStackTrace()
        }
    }

}
