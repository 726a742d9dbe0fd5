/*
 * Creates a new score through SolfaScreenModel.newSolfa and checks what comes of it: the text file
 * in the user's Documents/Pelvoro folder, the cells loaded into the shared model, the MIDI length
 * handed to the player, the drawer listing, and a reload through loadFromFile. Each test goes
 * through create, which clears old state and then polls the shared model until the new song shows.
 * The tests write into the real home folder, so every file they produce is recorded and deleted
 * after each test.
 */
package mg.dot.pelvoro.solfa

import java.io.File
import kotlinx.coroutines.runBlocking
import mg.dot.pelvoro.data.getCombinedList
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.midi.MidiPitch
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import unnamed.SharedScreenModel

class NewScoreTest {
    // Built as the Koin module builds them; the dialog's "Créer et enregistrer" calls newSolfa.
    private val fileRepository = DesktopFileRepository()
    private val shared = SharedScreenModel(DesktopFileRepository())
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))
    private val folder = File(System.getProperty("user.home"), "Documents/Pelvoro")
    /**
     * Files produced by the current test. The AfterEach step deletes them even when an assertion
     * has failed.
     */
    private val created = mutableListOf<File>()

    @AfterEach
    fun clean() = created.forEach { it.delete() }

    /**
     * Polls every 50 ms for up to 20 seconds, then asserts once more, so a timeout fails with
     * "timed out" instead of passing silently.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done(), "timed out")
    }

    private fun create(metadata: PartitionMetadata, fileName: String): File {
        // The file is recorded before anything else, so it is cleaned up even if the wait fails.
        // It is also deleted first, so the reads below see only what newSolfa writes.
        val file = File(folder, fileName).also { created += it; it.delete() }
        // The voices' running ticks are shared by all Solfa objects (see FMediaPlayerTest).
        MidiPitch.nextTick.clear()
        screenModel.newSolfa(metadata)
        // newSolfa finishes asynchronously; the test goes on only once both the new title and at
        // least one cell are visible.
        await { shared.songTitle.value == metadata.title && shared.tuoList.value.isNotEmpty() }
        return file
    }

    @Test
    fun newScoreIsSavedInTheSongFolderOpensInTheGridAndIsListedInTheDrawer() {
        val file = create(PartitionMetadata("Hira vaovao", "Rakoto", "Rasoa", "Andante", "3/4",
            "https://example.org/hira", "G", "Malagasy"), "Hira vaovao.txt")
        val lines = file.readLines()
        // The header fields come in the order t, c, r, a, h, m, u, not in PartitionMetadata's
        // argument order: the second and third arguments land in a and h, the fourth in r.
        assertEquals("M0:|t:Hira vaovao|c:G|r:Andante|a:Rakoto|h:Rasoa|m:3/4|u:https://example.org/hira", lines[0])
        // With the "Malagasy" language the song ends on an empty Y1 lyric line; the next test
        // shows "Autre" giving L1.
        assertEquals("Y1:", lines.last())
        // 3/4 gives four bars of three beats, every voice on "d".
        val noteCells = shared.tuoList.value.filter { it.pTemplate.template == "D" }
        // Four bars of three beats in 3/4 give 4 × 3 = 12 note cells.
        assertEquals(12, noteCells.size)
        assertEquals("d\nd\nd\nd", noteCells[0].noteAsMultiString())
        // The player is handed the new song's MIDI: twelve beats long at its tempo.
        await { shared.mediaPlayer?.getDuration() == (12 * 60_000 / shared.bpmFlow.value).toLong() }
        // getCombinedList suspends, hence runBlocking; the drawer entry must match both the
        // absolute path and the title.
        assertTrue(runBlocking { getCombinedList(fileRepository) }
            .any { it.path == file.absolutePath && it.contentTitle == "Hira vaovao" })

        // Read back at the next start, as a song opened from the drawer: the metadata check passes.
        val reader = SharedScreenModel(DesktopFileRepository())
        // A fresh SharedScreenModel and Solfa, so nothing left over from newSolfa can satisfy the
        // checks.
        SolfaScreenModel(fileRepository, Solfa(reader, fileRepository)).loadFromFile(file.absolutePath)
        await { !reader.isParsing.value && reader.tuoList.value.isNotEmpty() }
        // The last value is null when the metadata check raised no message.
        assertEquals(listOf("Hira vaovao", "G", "3/4", "Rakoto", "Rasoa", "Andante", null),
            listOf(reader.songTitle.value, reader.songKey.value, reader.measure.value, reader.songAuthor.value,
                reader.songComposer.value, reader.songRhythm.value, reader.missingMetadataModalMessage.value))
    }

    @Test
    fun titleIsMadeSafeForAFileNameAndUnsetUrlAndOtherLanguagesFollowTheirRules() {
        val file = create(PartitionMetadata("Ave: A/B?", "", "", "", "4/4", "https://", "C", "Autre"),
            "Ave_ A_B_.txt")
        val lines = file.readLines()
        // Empty author, composer and rhythm still write their empty fields; the unset URL writes
        // no u field at all.
        assertEquals("M0:|t:Ave: A/B?|c:C|r:|a:|h:|m:4/4", lines[0])
        assertEquals("L1:", lines.last())
    }
}
