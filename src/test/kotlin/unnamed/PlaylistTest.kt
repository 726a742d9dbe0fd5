/*
 * Drives playlists and favourites through a real SharedScreenModel and the UI helper functions.
 * The tests check both the model's state and the JSON files in Documents/Pelvoro. Each test begins
 * with no playlists.json or favoris.json and waits for the song list to load before acting. They
 * cover creating, renaming and deleting playlists, and playing a playlist stanza by stanza across
 * songs. They also cover adding and removing the current song with its message, and favourites
 * kept across a new model instance.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.clearPlaylistMessageAfterDelay
import mg.dot.pelvoro.data.PlaylistsFile
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.togglePlaylist
import mg.dot.pelvoro.ui.DeletePlaylistSuspend
import mg.dot.pelvoro.ui.RenamePlaylistSuspend
import mg.dot.pelvoro.ui.createPlaylistTask
import mg.dot.pelvoro.ui.loadPlaylistAndHideDialog
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PlaylistTest {
    private val folder = File(System.getProperty("user.home"), "Documents/Pelvoro")
    private val playlists = File(folder, "playlists.json")
    private val favourites = File(folder, "favoris.json")
    private val repository = DesktopFileRepository()

    @BeforeEach
    @AfterEach
    fun clean() {
        playlists.delete()
        favourites.delete()
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for up to 20 seconds; the final assertion fails with the given
        // description.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(done(), what)
    }

    // Built as the Koin module builds it.
    private fun startedModel() = SharedScreenModel(DesktopFileRepository()).also { model ->
        await("song list loaded") { model.drawerItems.value.isNotEmpty() }
    }

    /**
     * Reads playlists.json directly into a map from playlist name to song paths, flattening the
     * entries of every stored playlist; unknown JSON keys are ignored.
     */
    private fun stored(): Map<String, List<String>> =
        Json { ignoreUnknownKeys = true }.decodeFromString(PlaylistsFile.serializer(), playlists.readText())
            .playlist.flatMap { it.entries }.associate { (name, songs) -> name to songs.map { it.path } }

    @Test
    fun playlistsAreCreatedRenamedAndDeletedAndADuplicateNameIsIgnored() = runBlocking {
        val model = startedModel()
        // The first start writes the sample playlist.
        model.loadPlaylists()
        assertEquals(listOf("Dimanche Matin"), model.playlistNames.value)
        // In the raw text, songs are separated by "; ", and chosen stanza numbers may follow the
        // name after ":".
        assertEquals("ews77; ffpm77:1,2,3,4; ffpm78:2", model.currentPlaylistRawText.value)

        // A new playlist becomes the selected one, with empty raw text.
        createPlaylistTask(model, "Soir")
        assertEquals(listOf("Dimanche Matin", "Soir"), model.playlistNames.value)
        assertEquals("Soir" to "", model.selectedPlaylist.value to model.currentPlaylistRawText.value)

        // A duplicate name changes nothing: the list stays the same, "Soir" stays selected, and
        // the stored sample keeps its three songs.
        createPlaylistTask(model, "Dimanche Matin")
        assertEquals(listOf("Dimanche Matin", "Soir"), model.playlistNames.value)
        assertEquals("Soir", model.selectedPlaylist.value)
        assertEquals(3, stored().getValue("Dimanche Matin").size)

        // RenamePlaylistSuspend builds a suspend function that the trailing () runs; the selection
        // follows the new name.
        RenamePlaylistSuspend(model, "Soir", "Veillee")()
        assertEquals(listOf("Dimanche Matin", "Veillee"), model.playlistNames.value)
        assertEquals("Veillee", model.selectedPlaylist.value)

        // Deletion settles asynchronously, hence the waits; the selection then falls back to the
        // first remaining playlist.
        DeletePlaylistSuspend(model, "Veillee")()
        await("playlist deleted") { model.playlistNames.value == listOf("Dimanche Matin") }
        await("first playlist selected") { model.selectedPlaylist.value == "Dimanche Matin" }
        assertEquals(listOf("Dimanche Matin"), stored().keys.toList())
    }

    @Test
    fun aPlaylistPlaysItsStanzasThenTheNextSongAndSkipsUnknownSongs() = runBlocking {
        val model = startedModel()
        val solfa = SolfaScreenModel(repository, Solfa(model, repository))
        // Unconfined starts any work launched in this scope on the calling thread right away.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // A song counts as loaded when it is the active path, parsing is over, and its stanza
        // count is known.
        fun awaitSong(path: String) = await("$path parsed") {
            model.activeFilePath.value == path && !model.isParsing.value && model.nbStanzas.value > 0
        }

        // "Lire" in the playlist dialog: the edited text is saved under the selected playlist and played.
        model.createPlaylist("Veillee")
        val dialogShown = mutableStateOf(true)
        // Plays stanzas 3 and 2 of ffpm77, an unknown song "xyz", then ews77, with whawyd3.mid as
        // the playback file.
        loadPlaylistAndHideDialog(
            model, "ffpm77:3,2; xyz; ews77", solfa, "whawyd3.mid",
            mutableStateOf(model.selectedPlaylist.value), mutableStateOf(model.drawerItems.value), dialogShown
        )
        assertEquals(false, dialogShown.value)
        assertEquals("Veillee", model.playlistActive.value)
        awaitSong("assets://ffpm-77.txt")
        // Although the stanzas were written as "3,2", playback starts at 2, and the allowed list
        // comes back in ascending order.
        assertEquals(2, model.stanza.value)
        assertEquals(listOf(2, 3), model.playlistStanzas.value)
        assertTrue(model.hasSongBorder.value)
        assertNotEquals(Color.Transparent, model.songBorderColor.value)

        // Moves within the song from stanza 2 to the next chosen stanza.
        model.nextStanzaOrSong(solfa, scope, null)
        assertEquals(3, model.stanza.value)
        // After the last chosen stanza comes the next song the library knows ("xyz" is skipped).
        model.nextStanzaOrSong(solfa, scope, null)
        awaitSong("assets://ews-77.txt")
        // ews77 was listed without stanza numbers, so all three of its stanzas are allowed and
        // playback starts at 1.
        assertEquals(1, model.stanza.value)
        assertEquals(listOf(1, 2, 3), model.allowedStanzas.value)
        // Going back from the first stanza of a song returns to the previous playable song, again
        // at stanza 2; "xyz" is skipped here too.
        model.prevStanzaOrSong(solfa, scope, null)
        awaitSong("assets://ffpm-77.txt")
        assertEquals(2, model.stanza.value)

        assertEquals(listOf("assets://ffpm-77.txt", "assets://xyz.txt", "assets://ews-77.txt"), stored().getValue("Veillee"))
    }

    @Test
    fun theCurrentSongIsAddedToAndRemovedFromTheSelectedPlaylistWithAMessage() = runBlocking {
        val model = startedModel()
        model.loadPlaylists()
        val song = "assets://ffpm-77-1.txt"
        val selected = mutableStateOf(model.selectedPlaylist.value)
        val message = mutableStateOf<String?>(null)
        val title = mutableStateOf("Fiderana maraina")

        // With false the current song is added; with true it is removed. The result is reported in
        // message.
        togglePlaylist(false, model, song, selected, message, title)
        assertEquals("Ajouté à « Dimanche Matin »", message.value)
        assertEquals(song, stored().getValue("Dimanche Matin").last())
        // The in-playlist flag updates asynchronously, so the test waits for it.
        await("song marked as in the playlist") { model.isSongInSelectedPlaylist(song) }

        togglePlaylist(false, model, song, selected, message, title)
        assertEquals("Déjà dans « Dimanche Matin »", message.value)
        // Adding again leaves four songs: the three sample songs plus this one.
        assertEquals(4, stored().getValue("Dimanche Matin").size)

        togglePlaylist(true, model, song, selected, message, title)
        assertEquals("Retiré de « Dimanche Matin »", message.value)
        assertTrue(song !in stored().getValue("Dimanche Matin"))
        await("song no longer in the playlist") { !model.isSongInSelectedPlaylist(song) }

        // Returns only after setting message back to null, so it can be checked right away.
        clearPlaylistMessageAfterDelay(message)
        assertNull(message.value)
    }

    @Test
    fun favouritesAreMarkedListedKeptAcrossStartsAndUnmarked() {
        val song = "assets://ffpm-78.txt"
        startedModel().toFavorite(song)
        // The favourites file must hold exactly this JSON text; the wait covers the asynchronous
        // write.
        await("favourite saved") { favourites.exists() && favourites.readText() == "{\"favoris\": [\"$song\"]}" }

        // A new model reads the favourite back from favoris.json.
        val restarted = startedModel()
        await("favourite listed after a restart") { restarted.favItems.value.map { it.path } == listOf(song) }
        // toFavorite on a song that is already a favourite removes it, from the list and from the
        // file.
        restarted.toFavorite(song)
        await("favourite unmarked") { restarted.favItems.value.isEmpty() }
        await("favourite removed from the file") { favourites.readText() == "{\"favoris\": []}" }
    }
}
