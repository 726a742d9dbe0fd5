package mg.dot.pelvoro.solfa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TransposeTest {
    // The key menu writes the interval from C to the key it shows ("Transposer en C"); the grid
    // rewrites each note with transposeText and the playback writes the source notes in
    // soundingKey (MidiPitch.setNote = transposeToMidi(note, key, "C")).
    private fun gridPitches(line: String, interval: Int) =
        Transpose.transposeText(line, interval).split(" ").map { Transpose.transposeToMidi(it, "C", "C") }

    private fun playedPitches(line: String, songKey: String, interval: Int) =
        line.split(" ").map { Transpose.transposeToMidi(it, Transpose.soundingKey(songKey, interval), "C") }

    @Test
    fun gridAndPlaybackSoundTheSameNotesToCStepsAndBack() {
        val line = "d r m f s₁ t₁ d¹ fi ta"
        // G to C, G stepped up to Ab then to C, Bb to C, a minor song to Cm, and back (0).
        for ((songKey, interval) in listOf("G" to 7, "G" to 8, "Bb" to 10, "Em" to 4, "G" to 0)) {
            val shownKey = if (interval == 0) songKey else Transpose.soundingKey(songKey, interval)
            assertEquals(playedPitches(line, songKey, interval),
                // The grid is read in C (Cm for a minor song), or in the song key when not transposed.
                gridPitches(line, interval).map { it + Transpose.keyIndex(if (interval == 0) songKey else if (songKey.endsWith("m")) "Cm" else "C") },
                "$songKey / $interval ($shownKey)")
        }
        // To C the pitch is kept: G stays G; one step up plays in Ab; back is the song key.
        assertEquals("G", Transpose.soundingKey("G", 7))
        assertEquals("Ab", Transpose.soundingKey("G", 8))
        assertEquals("Em", Transpose.soundingKey("Em", 4))
        assertEquals("Bb", Transpose.soundingKey("Bb", 0))
        assertEquals("s l t d¹", Transpose.transposeText("d r m f", 7))
        assertEquals("d r m f", Transpose.transposeText("d r m f", 0))
    }

    @Test
    fun octaveMarksSurviveNegativeAndLargeShifts() {
        assertEquals("s₁ fi₁", Transpose.transposeText("d t₁", -5))
        assertEquals("d¹ t", Transpose.transposeText("d t₁", 12))
        assertEquals("d¹", Transpose.transposeText("t", 1))
    }

    @Test
    fun keyChangeBridgeShiftsEveryVoiceOnceAndCountsChromaticNotes() {
        // Each voice line carries its own bridge ">s>d": after it, the notes are shifted by the
        // interval plus the key change (2 + 7) on every line, not 2x/3x on the lower voices.
        val cell = ">s>d d r\n>s>d m f\n>s>d s l"
        assertEquals(">l>r l t\n>l>r di¹ r¹\n>l>r m¹ fi¹", Transpose.transposeText(cell, 2))
        // transposeToSolfa writes the bridge's "fi" as "F"; it still counts as a key change (+6).
        assertEquals(">ta>m ta", Transpose.transposeText(">F>d d", 4))
    }

    @Test
    fun sharpAndMinorKeysAreKnown() {
        assertEquals(Transpose.transpose("s", "Gb", "C"), Transpose.transpose("s", "F#", "C"))
        assertEquals(Transpose.keyIndex("G"), Transpose.keyIndex("Em"))
        assertEquals(-1, Transpose.keyIndex("H"))
        assertEquals("s", Transpose.transpose("s", "H", "C"))
    }
}
