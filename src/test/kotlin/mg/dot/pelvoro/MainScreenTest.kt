/*
 * Drives the main screen's models as the running program gets them from Koin. A local song file is
 * written, Koin is started once for the class, and each test opens songs through SolfaScreenModel
 * and reads the results from SharedScreenModel's state flows. Loading runs in the background, so
 * every check follows a polling wait on those flows. All tests share one pair of models, so each
 * open resets the shared model first.
 */
package mg.dot.pelvoro

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mg.dot.pelvoro.di.commonModule
import mg.dot.pelvoro.di.desktopModule
import mg.dot.pelvoro.di.platformModule
import mg.dot.pelvoro.solfa.MISSING_M0_METADATA_MESSAGE
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import unnamed.SharedScreenModel

/** The main screen's jobs, through the models main() gets from Koin. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainScreenTest {
    private lateinit var shared: SharedScreenModel
    private lateinit var solfa: SolfaScreenModel
    /**
     * Written where the drawer lists local songs; its title "main-screen-test" must then appear
     * among the drawer items.
     */
    private val localSong = File(System.getProperty("user.home"), "Documents/Pelvoro/main-screen-test.txt")

    @BeforeAll
    fun start() {
        localSong.parentFile.mkdirs()
        // A minimal song: an M0 header with title, key G and 4/4, a U0 template of four cells, one
        // note line and one lyric line.
        localSong.writeText("M0:|t:Hira an-trano|c:G|m:4/4|a:A|h:H|r:Hymne\nU0:z0:4 4 4 4\nN1:d r m f\nY1:I-ty no hi-ra\n")
        startKoin { modules(commonModule, platformModule, desktopModule) }
        shared = get(SharedScreenModel::class.java)
        solfa = get(SolfaScreenModel::class.java)
    }

    @AfterAll
    fun stop() {
        stopKoin()
        localSong.delete()
    }

    /**
     * Polls every 20 ms and fails with a timeout after 15 s instead of hanging.
     */
    private fun waitFor(what: () -> Boolean) = runBlocking {
        withTimeout(15_000) { while (!what()) delay(20) }
    }

    /** Picks a drawer item the way DrawerItemContent does and waits until it is shown. */
    private fun open(path: String) {
        // Clears what the previous song left, so the wait below cannot pass on stale values; a
        // stanza above 0 is taken as the sign that the song is shown.
        shared.reset()
        solfa.loadFromFile(path)
        waitFor { shared.activeFilePath.value == path && !shared.isParsing.value && shared.stanza.value > 0 }
    }

    /** The first lyrics the grid cells show for a stanza. */
    private fun gridLyrics(stanza: Int) = shared.tuoList.value.flatMap { it.getSingleSyllable(stanza) }.take(2)

    @Test
    fun drawerListsBundledAndLocalSongsAndPickingOneFillsHeaderAndGrid() {
        // Waits for at least the four bundled songs and the local one.
        waitFor { shared.drawerItems.value.size >= 5 }
        val titles = shared.drawerItems.value.map { it.title }
        assertTrue(titles.containsAll(listOf("ews-77", "ffpm-77", "ffpm-77-1", "ffpm-78", "main-screen-test")), "$titles")

        open("assets://ffpm-78.txt")
        assertEquals("Hira fisaorana", shared.songTitle.value)
        assertEquals("Bb", shared.songKey.value)
        assertEquals("2/4", shared.measure.value)
        assertEquals(1, shared.stanza.value)
        assertEquals(listOf("Mi-", "sao-"), gridLyrics(1))

        open(localSong.absolutePath)
        assertEquals("Hira an-trano", shared.songTitle.value)
        assertEquals("G", shared.songKey.value)
    }

    @Test
    fun stanzaButtonsAndSwipesSwitchLyricsThenSongs() = runBlocking {
        open("assets://ffpm-78.txt")
        // ffpm-78 has two stanzas; they must be known before the swipes below step through them.
        waitFor { shared.allowedStanzas.value == listOf(1, 2) }
        // A left swipe goes to the next stanza, whose lyrics the grid then shows.
        shared.nextStanzaOrSong(solfa, this, null)
        assertEquals(2, shared.stanza.value)
        assertEquals(listOf("Ny", "an-"), gridLyrics(shared.stanza.value))
        shared.prevStanzaOrSong(solfa, this, null)
        assertEquals(1, shared.stanza.value)
        // Past the last stanza the swipe loads the next song of the drawer list.
        shared.setStanza(2)
        val next = shared.getNextPlaylistItemPath()!!
        shared.nextStanzaOrSong(solfa, this, null)
        waitFor { shared.activeFilePath.value == next && shared.stanza.value == 1 }
        assertTrue(next != "assets://ffpm-78.txt")
    }

    @Test
    fun songWithoutMetadataShowsTheDialogAndKeepsTheShownSong() {
        open("assets://ews-77.txt")
        // A note line with no M0 header: loading it must raise the modal and leave the earlier
        // song's title shown.
        val bad = File(localSong.parentFile, "no-metadata.tmp").apply { writeText("N1:d r m\n") }
        try {
            solfa.loadFromFile(bad.absolutePath)
            waitFor { shared.missingMetadataModalMessage.value != null }
            assertEquals(MISSING_M0_METADATA_MESSAGE, shared.missingMetadataModalMessage.value)
            assertEquals("Morning Light", shared.songTitle.value)
            shared.dismissMissingMetadataModal()
            assertNull(shared.missingMetadataModalMessage.value)
        } finally {
            bad.delete()
        }
    }

    @Test
    fun windowBoundsAndFullScreenAreKeptForTheNextRun() {
        // Bounds are written by one SaveSettings instance and read back by a fresh one, so the
        // values must come from storage.
        SaveSettings().saveWindowBounds(width = 900, height = 620, x = 200, y = 150)
        assertEquals(listOf(900, 620, 200, 150), SaveSettings().loadWindowBounds())
        shared.toggleFullScreen(true)
        try {
            // A new SharedScreenModel has to pick up full-screen from what was stored, so true
            // here shows the flag was kept; the finally turns it off again.
            assertTrue(SharedScreenModel(shared.fileRepository).isFullScreen.value)
        } finally {
            shared.toggleFullScreen(false)
        }
    }
}
