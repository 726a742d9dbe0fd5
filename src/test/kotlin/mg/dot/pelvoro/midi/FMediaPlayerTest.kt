package mg.dot.pelvoro.midi

import java.io.File
import java.nio.file.Path
import javax.sound.midi.MidiSystem
import javax.sound.midi.ShortMessage
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.provideSettings
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.ui.exportMidi
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import unnamed.SharedScreenModel

/**
 * The player as the program builds it: the song is parsed, its playback file written and the
 * FMediaPlayer made by SharedScreenModel.loadNewSong. Without a sound card the synthesizer stays
 * closed, so the count-in (which sounds on it) is turned off; the sequencer runs as usual.
 */
class FMediaPlayerTest {
    @TempDir
    lateinit var dir: Path

    private var picked: String? = null
    private val fileRepository = object : FileRepository by DesktopFileRepository() {
        override fun pickSavePath(defaultName: String, title: String) = picked
    }
    private val shared = SharedScreenModel(fileRepository)
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))
    private val prefs = provideSettings()
    private lateinit var player: FMediaPlayer

    private fun await(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(done(), what)
    }

    /** The active cells seen for up to [ms] or until [stop], in order, each change once. */
    private fun watchActiveIndex(ms: Long, stop: () -> Boolean = { false }): List<Int> {
        val seen = mutableListOf<Int>()
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !stop()) {
            val i = shared.activeIndex.value
            if (seen.lastOrNull() != i) seen.add(i)
            Thread.sleep(5)
        }
        return seen
    }

    @BeforeEach
    fun loadSong() {
        prefs.putBoolean("isCountIn", false)
        // "Morning Light": 32 cells of 4/4, "p:96", a hairpin, a D.C. on cell 31 and no Fine.
        // The voices' running ticks are shared by all Solfa objects; the program has one, the tests
        // one each, so a first parse here must not continue where another test's ended.
        MidiPitch.nextTick.clear()
        screenModel.loadFromFile("assets://ews-77.txt")
        await("player made") { !shared.isParsing.value && shared.mediaPlayer?.getDuration()?.let { it > 0 } == true }
        player = shared.mediaPlayer!!
    }

    @AfterEach
    fun tearDown() {
        shared.stopMidi()
        prefs.remove("isCountIn")
        prefs.remove("voices_volumes")
    }

    @Test
    fun playMovesTheActiveCellFollowsTheDaCapoOnceAndStops() {
        player.setTempo(600f) // a cell is 100 ms
        shared.togglePlayPause()
        assertTrue(player.isPlaying())
        // onFinished (end of the file after the repeat) hands play/pause back.
        val seen = watchActiveIndex(15_000) { !shared.isPlay.value }
        assertFalse(shared.isPlay.value, "did not finish: $seen")
        val jump = seen.indices.firstOrNull { it > 0 && seen[it] < seen[it - 1] } ?: -1
        assertTrue(jump > 0, "no jump back to the start: $seen")
        // First pass in order up to the D.C., then the whole song again.
        assertEquals((0..10).toList(), seen.take(jump).filter { it in 0..10 })
        assertTrue(seen.drop(jump).any { it >= 30 }, "second pass: $seen")
        assertFalse(player.isPlaying())
    }

    @Test
    fun aCellTappedBeforeTheFirstPlayIsWherePlayStarts() {
        player.setTempo(600f)
        shared.seekToGrid(10)
        shared.togglePlayPause()
        val seen = watchActiveIndex(400).filter { it != -1 }
        assertTrue(seen.isNotEmpty() && seen.all { it >= 10 }, "did not start at the tapped cell: $seen")
    }

    @Test
    fun cellsMapToSixtyTicksAndTheirTimesFollowTheTempo() {
        // Each song starts at its own "p:" tempo, whatever the song before it.
        assertEquals(96f, player.currentBPM)
        player.setTempo(120f)
        screenModel.loadFromFile("assets://ffpm-78.txt")
        await("next song") { shared.mediaPlayer !== player && shared.mediaPlayer != null }
        assertEquals(84f, shared.bpmFlow.value)
        assertEquals(84f, shared.mediaPlayer!!.currentBPM)
        screenModel.loadFromFile("assets://ews-77.txt")
        await("back") { shared.mediaPlayer?.currentBPM == 96f }
        player = shared.mediaPlayer!!

        player.setTempo(120f)
        assertEquals(120f, shared.bpmFlow.value)
        assertEquals(120f, player.currentBPM)

        // A tap on a cell seeks there: cell 10 is tick 600, which the sequencer (its file tempo
        // stripped, so 120 BPM) puts at 5 s.
        shared.seekToGrid(10)
        assertEquals(10, shared.activeIndex.value)
        assertEquals(5_000L, player.getCurrentPosition())
        // The cells' start times follow the BPM played: 10 beats.
        assertEquals(5_000_000L, shared.tuoTimestamps.value[10])

        // A tempo step re-times the cells, and the seek bar's time and length with them.
        player.setTempo(240f)
        assertEquals(2_500_000L, shared.tuoTimestamps.value[10])
        assertEquals(2_500L, player.getCurrentPosition())
        assertEquals(8_000L, player.getDuration())
        assertEquals(10, shared.activeIndex.value)
    }

    @Test
    fun abLoopPlaysFromTheFirstCellOfATillTheLastCellOfB() {
        shared.toggleABSelectionMode()
        // As a tap on cells 5 then 6 sets them with smart points on: bar 2, cells 4..7.
        player.setPointA(shared.calculateSmartPointA(5))
        player.setPointB(shared.calculateSmartPointB(6))
        assertEquals(Triple(240L, 479L, true), player.getLoopState())
        assertEquals(4, shared.activeIndex.value)

        player.setTempo(600f)
        shared.togglePlayPause()
        // Each jump back to A passes through -1 (seekToGrid clears the cell first).
        val seen = watchActiveIndex(3_000).filter { it != -1 }
        assertTrue(seen.all { it in 4..8 }, "left the loop: $seen")
        assertTrue(seen.windowed(2).count { (a, b) -> b < a } >= 3, "did not loop: $seen")
    }

    @Test
    fun aVoiceVolumeFromTheMixerIsKeptAndExported() {
        // The alto slider at half way.
        player.updateVoiceVolume(1, 64f)
        screenModel.loadFromFile("assets://ews-77.txt")
        await("new player") { shared.mediaPlayer !== player && shared.mediaPlayer != null }
        assertEquals(listOf(127f, 64f, 127f, 127f), shared.mediaPlayer!!.voiceVolumes)

        val out = File(dir.toFile(), "song.mid")
        picked = out.path
        exportMidi(shared.songTitle.value, screenModel, shared)
        await("file written") { runCatching { MidiSystem.getSequence(out) }.isSuccess }
        val track = MidiSystem.getSequence(out).tracks[0]
        val volumes = (0 until track.size()).map { track[it].message }.filterIsInstance<ShortMessage>()
            .filter { it.command == ShortMessage.CONTROL_CHANGE && it.data1 == 7 }
            .associate { it.channel to it.data2 }
        assertEquals(mapOf(0 to 127, 1 to 64, 2 to 127, 3 to 127), volumes)
    }
}
