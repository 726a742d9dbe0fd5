/*
 * Checks SharedScreenModel, built on DesktopFileRepository, against the real Documents/Pelvoro
 * folder in the user's home. The drawer list must show the bundled songs before the local .txt
 * songs, and playlist text saved by one model must land in playlists.json and be read back by a
 * fresh model. Each model is polled until its song list loads, and the three files the tests may
 * create are deleted before and after every test.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.data.PlaylistSongEntry
import mg.dot.pelvoro.data.PlaylistsFile
import mg.dot.pelvoro.di.DesktopFileRepository
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class SharedScreenModelTest {
    /**
     * The tests write into the real home folder, and clean removes only the three files below,
     * never the folder or other songs in it.
     */
    private val folder = File(System.getProperty("user.home"), "Documents/Pelvoro")
    private val localSong = File(folder, "zz-1.txt")
    private val notASong = File(folder, "zz-notes.md")
    private val playlists = File(folder, "playlists.json")

    private val bundled = listOf("assets://ews-77.txt", "assets://ffpm-77.txt", "assets://ffpm-77-1.txt", "assets://ffpm-78.txt")

    @BeforeEach
    @AfterEach
    fun clean() {
        listOf(localSong, notASong, playlists).forEach { it.delete() }
    }

    private fun await(what: String, done: () -> Boolean) {
        // Polls every 20 ms for up to 20 s, and the final check calls done again, so a timeout
        // fails with the given message.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(done(), what)
    }

    // Built as the Koin module builds it; the song list is loaded by the model itself.
    private fun startedModel() = SharedScreenModel(DesktopFileRepository()).also { model ->
        await("song list loaded") { model.drawerItems.value.isNotEmpty() }
    }

    @Test
    fun songListAtStartHoldsTheBundledSongsThenTheTxtFilesOfThePublicFolder() {
        folder.mkdirs()
        localSong.writeText("M0:|t:Local song|c:C|m:4/4\nU0:z0:4 4 4 4\nN1:d r m f\nY1:la la la la")
        notASong.writeText("not a song")
        val items = startedModel().drawerItems.value

        assertEquals(bundled, items.take(4).map { it.path })
        assertEquals(listOf("ews-77", "Morning Light"), listOf(items[0].title, items[0].contentTitle))
        val local = items.single { it.path == localSong.absolutePath }
        assertEquals(listOf("zz-1", "Local song"), listOf(local.title, local.contentTitle))
        assertTrue(items.none { it.path == notASong.absolutePath })
    }

    @Test
    fun playlistTextIsSavedToTheFileAndReadBackByAFreshModel() = runBlocking {
        // The expected entries show the parsing rules: semicolons and newlines split songs, verses
        // are sorted (3,1 becomes 1,3), a range 2-3 is expanded, and entries are numbered from 1
        // in order.
        startedModel().savePlaylist("Test", "ews77; ffpm 77:3,1; ffpm78:2-3\nxyz")

        val json = Json { ignoreUnknownKeys = true }
        val stored = json.decodeFromString(PlaylistsFile.serializer(), playlists.readText()).playlist
        assertEquals(
            listOf(
                PlaylistSongEntry(1, "ews77", "assets://ews-77.txt", emptyList()),
                PlaylistSongEntry(2, "ffpm 77", "assets://ffpm-77.txt", listOf(1, 3)),
                PlaylistSongEntry(3, "ffpm78", "assets://ffpm-78.txt", listOf(2, 3)),
                // An unknown song keeps its name under a bundled-style path.
                PlaylistSongEntry(4, "xyz", "assets://xyz.txt", emptyList()),
            ),
            stored.single()["Test"]
        )

        // The next start shows the same playlist, in the text form the dialog edits.
        val restarted = startedModel()
        // startedModel waits only for the song list, so the playlists must be loaded explicitly.
        restarted.loadPlaylists()
        assertEquals(listOf("Test"), restarted.playlistNames.value)
        assertEquals("Test", restarted.selectedPlaylist.value)
        // Verse lists come back joined by commas, so the range 2-3 is not restored.
        assertEquals("ews77; ffpm 77:1,3; ffpm78:2,3; xyz", restarted.currentPlaylistRawText.value)
    }
}
