package mg.dot.pelvoro.midi

import java.io.File
import java.nio.file.Path
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.ui.exportMidi
import mg.dot.pelvoro.viewmodel.MidiMarkers
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import unnamed.SharedScreenModel

class MidiExportTest {
    @TempDir
    lateinit var dir: Path

    // The save dialog answers with this path; null is a cancelled dialog.
    private var picked: String? = null
    private val fileRepository = object : FileRepository by DesktopFileRepository() {
        override fun pickSavePath(defaultName: String, title: String) = picked
    }
    // Built as the Koin module builds them.
    private val shared = SharedScreenModel(fileRepository)
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(done(), what)
    }

    @Test
    fun exportWritesAStandardMidiFileOfTheSongAndCancelWritesNothing() {
        // The voices' running ticks are shared by all Solfa objects; the program has one, the tests
        // one each, so a first parse here must not continue where another test's ended.
        MidiPitch.nextTick.clear()
        screenModel.loadFromFile("assets://ews-77.txt")
        await("song parsed") { !shared.isParsing.value && shared.tuoList.value.isNotEmpty() }

        // A cancelled dialog writes nothing.
        picked = null
        exportMidi(shared.songTitle.value, screenModel, shared)
        assertEquals(emptyList<String>(), dir.toFile().list()!!.toList())

        val out = File(dir.toFile(), "Morning_Light.mid")
        picked = out.path
        exportMidi(shared.songTitle.value, screenModel, shared)
        // The file is written in the background; it reads back once it is whole.
        await("file written") { runCatching { MidiSystem.getSequence(out) }.isSuccess }
        val sequence = MidiSystem.getSequence(out)
        assertEquals(480, sequence.resolution)
        assertEquals(1, sequence.tracks.size)
        val events = sequence.tracks[0].let { t -> (0 until t.size()).map { t[it] } }
        val notesOn = events.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.NOTE_ON && m.data2 > 0 } == true }
        val metas = events.filter { it.message is MetaMessage }.map { it.tick to it.message as MetaMessage }

        // "p:96" sets the tempo: 60 000 000 / 96 = 625 000 µs a beat, at tick 0.
        val tempo = metas.single { it.second.type == 0x51 }
        assertEquals(0L, tempo.first)
        assertEquals(625_000, tempo.second.data.fold(0) { acc, b -> acc shl 8 or (b.toInt() and 0xFF) })

        // Each voice has 25 notes, played twice (D.C.) in each of the 3 stanzas, on its own channel.
        assertEquals(mapOf(0 to 150, 1 to 150, 2 to 150, 3 to 150), notesOn.groupingBy { (it.message as ShortMessage).channel }.eachCount())
        // The first chord, F major after one beat of lead-in: tenor and bass an octave down.
        val first = notesOn.take(4).map { it.tick to (it.message as ShortMessage).data1 }
        assertEquals(listOf(960L to 65, 960L to 65, 960L to 57, 960L to 53), first)

        // The last chord ("d :— |— :—") lasts its written four beats and the track ends after it.
        val offs = events.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.NOTE_OFF || m.command == ShortMessage.NOTE_ON && m.data2 == 0 } == true }
        val lastOn = notesOn.last().tick
        assertEquals(List(4) { lastOn + 1920 }, offs.takeLast(4).map { it.tick })
        assertEquals(lastOn + 1920, events.last().tick)

        // Expression starts at the level the crescendo ("<" on cell 12) grows from, and never drops below it.
        val expression = events.filter { (it.message as? ShortMessage)?.let { m -> m.command == ShortMessage.CONTROL_CHANGE && m.data1 == 11 } == true }
            .map { it.tick to (it.message as ShortMessage).data2 }
        assertEquals(List(4) { 0L to 64 }, expression.take(4))
        assertTrue(expression.all { it.second >= 64 }, "$expression")

        // Lyrics: 24 cells of text a pass ("voice and" shares a beat), every stanza twice, the refrain of the first one sung by the others.
        val lyrics = metas.filter { it.second.type == 0x05 }.map { it.first to String(it.second.data) }
        assertEquals(144, lyrics.size)
        assertEquals(960L to "Morn-", lyrics.first())
        assertEquals(listOf("Morn-", "Morn-", "Noon-", "Noon-", "Eve-", "Eve-"),
            lyrics.map { it.second }.filter { it.endsWith("-") && it[0] in "MNE" })
        assertEquals(6, lyrics.count { it.second == "through." })
    }

    @Test
    fun aDaCapoRepeatsUpToItsCellAndTheNotesAfterItFollowTheCopy() {
        // One note a cell on cells 0, 1 and 2, a D.C. on cell 1: cells 0-1 twice, then cell 2.
        val notes = listOf(60, 62, 64).mapIndexed { cell, p -> MidiPitch(voiceNumber = 1, pitch = "$p", duration = 60, tick = cell * 60) }
        fun marker(text: String) = MidiMarkers(0L, 1, "", 0, listOf(text), "", "", "")
        val writer = MidiWriterforEXport(fileRepository)
        val (played, _) = writer.expandDaCapoAndSegno(notes, listOf(marker("D.C.")))
        assertEquals(listOf(0 to "60", 60 to "62", 120 to "60", 180 to "62", 240 to "64"), played.map { it.tick to it.pitch })
        // A plain word that holds the letters "ds" repeats nothing.
        assertEquals(listOf(0, 60, 120), writer.expandDaCapoAndSegno(notes, listOf(marker("words"))).first.map { it.tick })
    }

    @Test
    fun aNoteOnAFreshPitchIsTimedOnTheCurrentVoice() {
        MidiPitch.nextTick.clear()
        val pitch = MidiPitch()
        pitch.currentVoiceNumber(2)
        pitch.setNote("d", 96)
        val first = pitch.tick
        pitch.setNote("r", 96)
        assertEquals(listOf(0, 96), listOf(first, pitch.tick))
        assertEquals(listOf(0, 0, 192), MidiPitch.nextTick)
        MidiPitch.nextTick.clear()
    }
}
