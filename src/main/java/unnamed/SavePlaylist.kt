/*
 * Builds a named playlist from raw text and merges it into the playlists JSON file in the app's
 * public folder, then pushes the result into the shared model. Each parsed entry is resolved to a
 * drawer item path, the existing file is decoded, and the playlist is replaced or appended. The
 * file is written before the model's names, playlists and raw text are updated, so a failure
 * leaves the model unchanged. Exceptions are only printed.
 */
package unnamed

import java.io.File
import mg.dot.pelvoro.data.PlaylistSongEntry
import mg.dot.pelvoro.data.PlaylistsFile
import mg.dot.pelvoro.ui.findMatchingSong
import mg.dot.pelvoro.ui.parseRawTextToEntries
import mg.dot.pelvoro.ui.parseVerses

suspend fun savePlaylist(
    rawText: String,
    playlistName: String,
    model: SharedScreenModel
): Unit {
    try {
        val entries = parseRawTextToEntries(rawText)
        // Positions are 1-based, so the third parsed entry gets 3; unparsable verses become an
        // empty list.
        val songEntries = entries.mapIndexed { index, entry ->
            val verses = parseVerses(entry.verseStr)?.toList() ?: emptyList()
            // Retrouver le path du son correspondant dans drawerItems
            val matchedItem = findMatchingSong(entry.query, model.drawerItems.value)
            val path = matchedItem?.path ?: "assets://${entry.query}.txt" // fallback

            PlaylistSongEntry(
                index + 1,
                entry.query,
                path,
                verses
            )
        }

        val folder = model.fileRepository.getAppPublicFolder()
        val file = File(folder, model.playlistFilename)
        // A missing or blank file starts from an empty playlist list rather than failing to
        // decode.
        val currentFile = if (file.exists() && file.readText().isNotBlank()) {
            model.jsonFormat.decodeFromString(PlaylistsFile.serializer(), file.readText())
        } else {
            PlaylistsFile(playlist = emptyList())
        }

        // Vérifier si la playlist existe déjà
        val playlistExists = currentFile.playlist.any { it.containsKey(playlistName) }

        val updatedPlaylist = if (playlistExists) {
            // Remplacer la playlist existante
            currentFile.playlist.map { playlistMap ->
                if (playlistMap.containsKey(playlistName)) {
                    // The whole map is replaced, so any other names sharing that map are dropped.
                    mapOf(playlistName to songEntries)
                } else {
                    playlistMap
                }
            }
        } else {
            // Ajouter une nouvelle playlist
            currentFile.playlist + mapOf(playlistName to songEntries)
        }

        val newFile = PlaylistsFile(playlist = updatedPlaylist)
        file.writeText(model.jsonFormat.encodeToString(PlaylistsFile.serializer(), newFile))

        // Mettre à jour la liste des noms
        model.playlistNames.value = updatedPlaylist.flatMap { it.keys }
        model.refreshAllPlaylists()

        // Mettre à jour le contenu actuel
        model.currentPlaylistRawText.value = rawText
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
