package mg.dot.pelvoro.solfa

import java.io.File
import java.nio.file.Path
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import unnamed.SharedScreenModel

class SolfaParserTest {
    // Built as the Koin module builds them.
    private val fileRepository = DesktopFileRepository()
    private val shared = SharedScreenModel(DesktopFileRepository())
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))

    @TempDir
    lateinit var dir: Path

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done(), "parse did not finish")
    }

    private fun load(path: String) {
        screenModel.loadFromFile(path)
        await { !shared.isParsing.value && shared.tuoList.value.isNotEmpty() }
    }

    private fun song(name: String, text: String) = File(dir.toFile(), name).apply { writeText(text.trimIndent()) }.absolutePath

    private fun notes(i: Int) = shared.tuoList.value[i].noteAsMultiString()
    private fun lyrics(i: Int, stanza: Int) = shared.tuoList.value[i].lyricsAsMultiString(stanza).replace("\u00A0", "").trim()

    @Test
    fun bundledSongLoadsIntoCellsMatchingItsTextAndWritesThePlaybackFile() {
        val midi = File(System.getProperty("user.home"), "whawyd3.mid").apply { delete() }
        load("assets://ews-77.txt")
        assertEquals("Morning Light", shared.songTitle.value)
        assertEquals("F", shared.songKey.value)
        assertEquals("4/4", shared.measure.value)
        assertEquals("Pelvoro sample", shared.songAuthor.value)
        assertEquals("Hymn", shared.songRhythm.value)
        assertEquals(3, shared.nbStanzas.value)
        // "N1:d d r m", "N2:d d t, d", "N3:m m s s", "N4:d d s, d": one cell per beat, four voices.
        assertEquals("d\nd\nm\nd", notes(1))
        assertEquals("|r\n|t₁\n|s\n|s₁", notes(3))
        assertEquals(listOf("Morn-", "Noon-", "Eve-"), (1..3).map { lyrics(1, it) })
        // The playback file reads back, with F's one flat as its key signature.
        val keySignature = javax.sound.midi.MidiSystem.getSequence(midi).tracks.flatMap { t -> (0 until t.size()).map { t[it].message } }
            .filterIsInstance<javax.sound.midi.MetaMessage>().first { it.type == 0x59 }
        assertEquals(-1, keySignature.data[0].toInt())
    }

    @Test
    fun aSecondLoadWhileTheFirstRunsGivesOneSongsCells() {
        // A long song, so that the first parse is still running when the second one starts.
        val bars = 400
        val long = song("long.txt", "M0:|t:Long|c:C|m:4/4\nU0:z0:" + List(bars) { "4 4 4 4" }.joinToString(" / ") +
            (1..4).joinToString("") { v -> "\nN$v:" + List(bars) { "d r m f" }.joinToString(" / ") })
        load(long)
        val cells = shared.tuoList.value.size
        // At start the configured playlist is loaded twice in a row (the config arrives in two steps).
        screenModel.loadFromFile(long)
        await { shared.isParsing.value }
        Thread.sleep(30)
        screenModel.loadFromFile(long)
        Thread.sleep(200)
        await { !shared.isParsing.value }
        assertEquals(cells, shared.tuoList.value.size)
    }

    @Test
    fun handMadeSongFollowsTheRulesOfVoicesDurationsRefrainAndMarkers() {
        load(song("hand.txt", """
            M0:|t:Hand song|c:D|m:3/4|a:Me
            -- a comment line
            U0:z0:${'$'}{f}4 4 4 / 8 2 2 / ${'$'}{<}C / ${'$'}{=}4 4 ${'$'}{D.C.}4
            N1:d r m / f s l / t / d' s d
            N2:d t, d / r m f / s / m m d
            N3:s s s / l d' d' / r' / d' d' m
            E1:One two three four five six ${'$'}{R=}sev_en, eight nine
            E2:Un deux trois quatre cinq six
        """))
        assertEquals(listOf("Hand song", "D", "3/4", "Me"),
            listOf(shared.songTitle.value, shared.songKey.value, shared.measure.value, shared.songAuthor.value))
        assertEquals(2, shared.nbStanzas.value)
        assertEquals("d\nd\ns", notes(1))
        // 8 holds the note for two beats, "2 2" puts two notes in one beat, C holds it for three.
        assertEquals("f\nr\nl", notes(4))
        assertEquals(":―\n:―\n:―", notes(5))
        assertEquals(":s•l\n:m•f\n:d¹•d¹", notes(6))
        assertEquals(listOf("t\ns\nr¹", ":―\n:―\n:―", ":―\n:―\n:―", "d¹\nm\nd¹"), (7..10).map { notes(it) })
        // Lyrics split on "_", one syllable per note and one per "2 2" beat.
        assertEquals("five six", lyrics(6, 1))
        assertEquals("sev-", lyrics(7, 1))
        // The second stanza is shorter: it takes the refrain of the first from ${R=} on.
        assertEquals("cinq six", lyrics(6, 2))
        assertEquals(listOf("sev-", "en,", "eight", "nine"), listOf(7, 10, 11, 12).map { lyrics(it, 2) })
        assertEquals(listOf("[f]@0", "[<]@6", "[=]@9", "[D.C.]@11"),
            shared.fullMarkers.map { "${it.marker}@${it.gridIndex}" })
    }

    @Test
    fun malagasyAndRawLyricLinesAreSplitIntoSyllables() {
        load(song("kinds.txt", """
            M0:|t:Kinds|c:G|m:2/4
            U0:z0:4 4 / 4 4 / 8
            N1:d r / m f / s
            Y1:Ny maraina mamiratra
            L2:Mi_sao_tra _a_na_o
            E3:Good morning to you
        """))
        assertEquals(3, shared.nbStanzas.value)
        // Y splits Malagasy words at their vowels, L only at "_", E keeps English words whole.
        assertEquals(listOf("Ny", "ma-", "rai-", "na", "ma-"), (1..5).map { lyrics(it, 1) })
        assertEquals(listOf("Mi-", "sao-", "tra", "a-", "na-"), (1..5).map { lyrics(it, 2) })
        assertEquals(listOf("Good", "morning", "to", "you", ""), (1..5).map { lyrics(it, 3) })
    }

    @Test
    fun songWithoutMetadataOrUnreadableGivesTheMessageAndKeepsTheSongShown() {
        load("assets://ffpm-78.txt")
        val cells = shared.tuoList.value
        for (path in listOf(
            song("nometa.txt", "U0:z0:4 4\nN1:d r"),
            song("nokey.txt", "M0:|t:No key|m:4/4\nU0:z0:4 4\nN1:d r"),
            File(dir.toFile(), "missing.txt").absolutePath,
        )) {
            shared.dismissMissingMetadataModal()
            screenModel.loadFromFile(path)
            await { shared.missingMetadataModalMessage.value != null && !shared.isParsing.value }
            assertEquals(MISSING_M0_METADATA_MESSAGE, shared.missingMetadataModalMessage.value)
            assertEquals("Hira fisaorana", shared.songTitle.value)
            assertTrue(cells === shared.tuoList.value)
        }
    }

    @Test
    fun aMetaLineWithOneLoneCharacterBeforeItsFieldsStillLoads() {
        load(song("lone.txt", "M0:x|t:Lone|c:C|m:4/4\nU0:z0:4 4\nN1:d r\nY1:la la"))
        assertEquals("Lone", shared.songTitle.value)
    }
}
