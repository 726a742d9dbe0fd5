/*
 * Exports the bundled sample song to PDF through exportPdf and reads the file back with PDFBox to
 * count its pages and extract its text. The repository's save dialog is replaced, so every export
 * goes to one fixed temporary file and records the name it offered. The song is loaded and parsed
 * before each export, so the header and grid values passed in come from it.
 */
package mg.dot.pelvoro.pdf

import java.io.File
import kotlinx.coroutines.runBlocking
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import unnamed.SharedScreenModel

class PdfExportTest {
    private val out = File(System.getProperty("java.io.tmpdir"), "pelvoro-export-test.pdf")
    private var offeredName: String? = null

    // The program's repository; only the save dialog answers with a fixed path.
    private val fileRepository = object : FileRepository by DesktopFileRepository() {
        override fun pickSavePath(defaultName: String, title: String): String? {
            offeredName = defaultName
            return out.path
        }
    }
    private val shared = SharedScreenModel(fileRepository)
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))

    // The bundled sample "Morning Light": 4 voices, 3 stanzas, mf/p, a hairpin and a D.C.
    private fun loadSample() {
        screenModel.loadFromFile("assets://ews-77.txt")
        val end = System.currentTimeMillis() + 20_000
        Thread.sleep(100)
        // Gives up after 20 s even if parsing has not finished; the assertions then fail instead
        // of the test hanging.
        while (System.currentTimeMillis() < end && (shared.isParsing.value || shared.tuoList.value.isEmpty())) Thread.sleep(50)
    }

    // Exports as the "Créer le PDF" button does, with the song's own header values.
    private fun export(settings: PrintSettings): Pair<Int, String> = runBlocking {
        // Removes the previous export, so a write that did not happen cannot pass by loading an
        // old file.
        out.delete()
        exportPdf(
            shared.currentGridData, shared.songTitle.value, shared.measure.value, shared.stanza.value,
            shared.nbStanzas.value, shared.songKey.value, shared.songAuthor.value, shared.songComposer.value,
            shared.songRhythm.value, settings, fileRepository
        )
        // use closes the document once the page count and text are taken.
        Loader.loadPDF(out).use { it.numberOfPages to PDFTextStripper().getText(it) }
    }

    @Test
    fun sampleSongIsExportedWithTitleKeyNotesLyricsAndMarkers() {
        loadSample()
        val (pages, text) = export(defaultPrintSettings())
        // The offered default name comes from the title, with the space turned into an underscore.
        assertTrue(offeredName!!.startsWith("Morning_Light") && offeredName!!.endsWith(".pdf"), offeredName)
        assertEquals(1, pages)
        for (part in listOf("Morning Light", "Pelvoro sample", "4/4", "Morn-", "Noon-", "wake.", "D.C.", ":d"))
            assertTrue(text.contains(part), "missing \"$part\" in:\n$text")
        // Stanzas 1 and 2 sit under the score, stanza 3 is written out below it.
        assertTrue(text.contains("Eve- ning comes"), text)
        assertFalse(text.contains("Eve-\n"), text)
    }

    @Test
    fun largeLandscapeScoreWithAllStanzasUnderItRunsOntoASecondPage() {
        loadSample()
        // Landscape, larger fonts and all three stanzas under the score make the page too full for
        // one sheet.
        val settings = defaultPrintSettings().copy(
            orientation = PageOrientation.LANDSCAPE, noteFontSize = 20f, lyricFontSize = 20f,
            selectedStanzasInScore = listOf(1, 2, 3)
        )
        val (pages, text) = export(settings)
        assertEquals(2, pages)
        assertTrue(text.contains("Eve-") && text.contains("through."), text)
    }
}
