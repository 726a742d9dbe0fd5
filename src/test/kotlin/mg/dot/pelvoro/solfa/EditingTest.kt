/*
 * Exercises the ways a song is edited: saving the cell dialog through saveTUOEdit, adding and
 * removing a measure, checking notes against a cell template, and the source editor's build and
 * save. Each test writes a song into a temporary folder, loads it through SolfaScreenModel and
 * waits for parsing to end. Edits are built into a separate file whose path becomes
 * activeFilePath. Assertions therefore read that file and the rebuilt grid, while the original is
 * checked to stay unchanged until saved.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.getPathValidator
import mg.dot.pelvoro.ui.FileSaveLauncher
import mg.dot.pelvoro.ui.LocalSolfaKeyboardState
import mg.dot.pelvoro.ui.SolfaKeyboardState
import mg.dot.pelvoro.validateMusicalInput
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import unnamed.SharedScreenModel

class EditingTest {
    // Built as the Koin module builds them.
    private val fileRepository = DesktopFileRepository()
    private val shared = SharedScreenModel(fileRepository)
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))

    @TempDir
    lateinit var dir: Path

    /**
     * Polls every 50 ms for up to 20 s, then fails if the condition still does not hold.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done(), "parse did not finish")
    }

    private fun load(path: String) {
        screenModel.loadFromFile(path)
        await { !shared.isParsing.value && shared.tuoList.value.isNotEmpty() }
    }

    /**
     * A 3/4 song of four measures with two voices, a key-change marker in the template and one
     * stanza of lyrics; ${'$'} writes a literal dollar sign inside the raw string.
     */
    private val song = """
        M0:|t:Edit me|c:C|m:3/4|a:Me
        U0:z0:4 4 4 / 8 4 / ${'$'}{c:G}4 4 4 / C
        N1:d r m / f m / s f m / d
        N2:d t, d / r d / m r d / s,
        Y1:Ny maraina dia mamiratra tsara
    """.trimIndent()

    private fun songFile() = File(dir.toFile(), "edit.txt").apply { writeText(song) }

    // The list's first entry is no cell: grid cell i is tuoList[i + 1].
    private fun cell(i: Int) = shared.tuoList.value[i + 1]
    private fun lyrics(i: Int) = cell(i).lyricsAsMultiString(1).replace("\u00A0", "").trim()

    // What the cell dialog hands over when cell 1 ("r" / "t,", syllable "ma-") is saved.
    private fun cellEdit(marker: String) = TUOEditState(
        tuoIndex = 1, notesByVoice = mapOf(0 to "m", 1 to "t₁"), originalNotes = mapOf(0 to "r", 1 to "t₁"),
        lyricsByStanza = mapOf(1 to "mi- "), originalLyricsByStanza = mapOf(1 to "\u00A0ma-"),
        templateFragment = "D", marker = marker, silentDuration = "-1", originalSep = ":", sep = ":"
    )

    @Test
    fun cellEditWritesNotesLyricsAndMarkerBackAndTheGridIsRebuiltFromIt() = runBlocking {
        val original = songFile()
        load(original.absolutePath)
        // Cell 0 holds "Ny", so cell 1 holds the first syllable of "maraina".
        assertEquals("ma-", lyrics(1))

        // Changes the soprano r to m and the syllable ma- to mi-, adds an mf marker, and keeps the
        // alto note.
        screenModel.saveTUOEdit(cellEdit(marker = "mf"))

        // The edit is built from a copy; the song file itself changes only when saved.
        val built = File(shared.activeFilePath.value).readText()
        assertEquals(song, original.readText())
        // The built note line drops the spaces: "d r m" with r replaced becomes "dmm".
        assertTrue(built.contains("N1:dmm/"), built)
        // The edited Y1 line comes back as an E1 line, with "mi_rai_na" holding the new first
        // syllable.
        assertTrue(built.contains("E1:Ny mi_rai_na dia"), built)
        // The new marker sits before cell 1; the song's other marker and its bars stay.
        assertTrue(built.contains("U0:z0:4\${mf}44/84/\${c:G}444/C"), built)
        // The cell's note text starts with its separator ':' and then the new soprano note.
        assertTrue(cell(1).noteAsMultiString().startsWith(":m"))
        assertEquals("mi-", lyrics(1))
        assertEquals("rai-", lyrics(2))

        // Saving the cell again (the dialog re-sends its marker) keeps one copy of it.
        screenModel.saveTUOEdit(cellEdit(marker = "mf").copy(originalNotes = mapOf(0 to "m", 1 to "t₁")))
        val again = File(shared.activeFilePath.value).readText()
        assertEquals(1, Regex("\\$\\{mf\\}").findAll(again).count(), again)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aSyllableTypedInTheCellDialogGoesToTheStanzaItShows() {
        // Adds a second stanza, so the dialog opened on stanza 2 shows "ha-" from "hariva" in cell
        // 1.
        load(File(dir.toFile(), "two.txt").apply { writeText("$song\nY2:Ny hariva dia mangina tsara") }.absolutePath)
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalSolfaKeyboardState provides SolfaKeyboardState()) {
                    TuoEditDialogWrapper(cell(1), 1, 2, Offset.Zero, shared, shared.fileContent.value!!.lines(), {}, {}, {})
                }
            }
            // Finds the lyric field by its current text and replaces it, as typing would.
            onNode(hasSetTextAction() and hasText("ha-", substring = true)).performTextReplacement("mi-")
            // The dialog's save leaves its result in shared.tuoEditState, which is then handed to
            // saveTUOEdit outside the compose test.
            onNodeWithContentDescription("Btn save edit").performClick()
        }
        runBlocking { screenModel.saveTUOEdit(shared.tuoEditState.value!!) }

        val built = File(shared.activeFilePath.value).readLines()
        // Stanza 1's line is untouched, so the new syllable went to stanza 2.
        assertTrue(built.contains("Y1:Ny maraina dia mamiratra tsara"), built.joinToString("\n"))
        assertEquals("mi-", cell(1).lyricsAsMultiString(2).replace("\u00A0", "").trim())
    }

    @Test
    fun theGridMenuAddsAndRemovesAMeasure() = runBlocking {
        load(songFile().absolutePath)
        val cells = shared.tuoList.value.size

        // tuoIndex 9999 points at no cell; with the fragment "+" the edit adds a measure, and with
        // "-" below it removes one.
        screenModel.saveTUOEdit(TUOEditState(tuoIndex = 9999, templateFragment = "+"))
        val added = shared.tuoList.value.size
        assertTrue(added > cells, "$added cells after + (was $cells)")
        // A prefix check: the added measure's notes may follow the final "d".
        assertTrue(File(shared.activeFilePath.value).readText().contains("N1:drm/fm/sfm/d"))

        screenModel.saveTUOEdit(TUOEditState(tuoIndex = 9999, templateFragment = "-"))
        assertEquals(cells, shared.tuoList.value.size)
    }

    @Test
    fun notesAreCheckedAgainstTheCellTemplate() {
        assertTrue(validateMusicalInput("m", "D").isValid)
        // A '•' in the input is accepted where the template has '.' between two notes.
        assertTrue(validateMusicalInput("d•r", "D.D").isValid)
        // Spaces of the template are not required in the input.
        assertTrue(validateMusicalInput("dr", "D D").isValid)
        // Three notes against a one-note template fail with the generic message.
        val wrong = validateMusicalInput("rmm", "D")
        assertFalse(wrong.isValid)
        assertEquals("Erreur", wrong.message)
        assertEquals("< incorrect", validateMusicalInput("<", "D").message)
    }

    @Test
    fun sourceEditorBuildsTheExpandedTextAndSavesInPlaceOrThroughTheDialog() = runBlocking {
        val original = songFile()
        // The include target holds the alto line that the editor text below leaves out.
        File(dir.toFile(), "alto.txt").writeText("N2:m m m / s m / d' l s / m")
        load(original.absolutePath)
        // The editor text swaps the N2 line for an I0 line naming alto.txt, which sits in the
        // song's folder.
        val edited = song.lines().filterNot { it.startsWith("N2:") }.joinToString("\n") + "\nI0:alto.txt"
        val code = mutableStateOf(edited)
        val tempFile = mutableStateOf<File?>(null)

        // Build: the include is expanded and the grid is parsed from a temp copy.
        expandAndCompile(original.absolutePath, screenModel, "edit.txt", code.value, tempFile)
        // Cell 0 showing "d" over "m" proves the included alto line was read, since its first note
        // is m.
        await { shared.tuoList.value.size > 1 && cell(0).noteAsMultiString() == "d\nm" }
        assertTrue(shared.fileContent.value!!.contains("N2:m m m"))
        assertEquals(song, original.readText())

        // Save: a song file of the user's folder is overwritten in place, the editor's text as typed.
        val launched = mutableListOf<String>()
        val launcher = object : FileSaveLauncher {
            override fun launch(defaultName: String, initialDir: String?) { launched += defaultName }
        }
        // The song's own path is writable here, so the text is written to it directly and the
        // launcher is not called.
        saveEditedSource(false, screenModel, launcher, "edit.txt", mutableStateOf(original.absolutePath), code, shared, tempFile)
        assertEquals(edited, original.readText())
        assertTrue(launched.isEmpty())

        // A bundled song cannot be written: the save dialog opens instead.
        assertTrue(getPathValidator().isRestrictedPath("assets://ews-77.txt"))
        // For the bundled path the launcher receives the file name as its default name.
        saveEditedSource(true, screenModel, launcher, "ews-77.txt", mutableStateOf("assets://ews-77.txt"), code, shared, tempFile)
        assertEquals(listOf("ews-77.txt"), launched)
    }

    @Test
    fun aSyllableEditKeepsTheSpaceAfterALoneExtensionMark() = runBlocking {
        // A lone "_" between words is an extension held over a cell; the edit must keep the spaces
        // around it.
        val held = song.replace("Y1:Ny maraina dia mamiratra tsara", "E1:Ny ma_rai_na _ dia ma_mi_ra_tra tsa_ra")
        load(File(dir.toFile(), "held.txt").apply { writeText(held) }.absolutePath)
        val before = (0..8).map { lyrics(it) }

        // The notes stay as in the file, so only the syllable changes and no marker is added.
        screenModel.saveTUOEdit(cellEdit(marker = "").copy(notesByVoice = mapOf(0 to "r", 1 to "t₁")))

        val built = File(shared.activeFilePath.value).readText()
        assertTrue(built.contains("E1:Ny mi_rai_na _ dia ma_mi_ra_tra"), built)
        // Only cell 1's syllable changes; the later syllables keep their cells.
        assertEquals(before.toMutableList().also { it[1] = "mi-" }, (0..8).map { lyrics(it) })
    }

    @Test
    fun addingAMeasureKeepsTheVoiceMarkerOfANoteLine() = runBlocking {
        load(File(dir.toFile(), "solo.txt").apply { writeText(song.replace("N1:", "N1:\${v:Solo}")) }.absolutePath)

        screenModel.saveTUOEdit(TUOEditState(tuoIndex = 9999, templateFragment = "+"))

        val built = File(shared.activeFilePath.value).readText()
        // The voice marker stays in front, and the added measure's "d" follows the last one.
        assertTrue(built.contains("N1:\${v:Solo}drm/fm/sfm/dd"), built)
    }

    @Test
    fun aMarkerOnTheCellThatOpensAGroupKeepsTheGroupClosed() = runBlocking {
        // Cells 0 and 1 form a group in parentheses; the marker goes on cell 0, where the group
        // opens.
        val file = File(dir.toFile(), "slur.txt").apply { writeText("M0:|t:Slur|c:C|m:4/4\nU0:z0:(4 4) 4 4\nN1:d r m f\nY1:la li lo lu") }
        load(file.absolutePath)
        screenModel.saveTUOEdit(TUOEditState(tuoIndex = 0, notesByVoice = mapOf(0 to "d"), originalNotes = mapOf(0 to "d"),
            marker = "mf", originalSep = "|", sep = "|"))
        val u0 = File(shared.activeFilePath.value).readLines().first { it.startsWith("U0:") }
        // Equal counts of '(' and ')' show that inserting the marker did not split the group.
        assertEquals(u0.count { it == '(' }, u0.count { it == ')' }, u0)
    }
}
