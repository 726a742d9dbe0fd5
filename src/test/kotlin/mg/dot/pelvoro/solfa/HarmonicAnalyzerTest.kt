package mg.dot.pelvoro.solfa

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HarmonicAnalyzerTest {
    // Voices 1..4 of one cell, as TuoChordRowItem hands them over (S, A, T, B).
    private val dominant = mapOf(1 to "s", 2 to "t₁", 3 to "r¹", 4 to "s₁")
    private val dominant7 = mapOf(1 to "f", 2 to "t₁", 3 to "r¹", 4 to "s₁")
    private val tonicOverM = mapOf(1 to "d¹", 2 to "s", 3 to "d¹", 4 to "m₁")

    @Test
    fun degreesNameChordsSeventhsInversionsAndSlices() {
        assertEquals("V", HarmonicAnalyzer.analyzeDegree(dominant))
        assertEquals("V⁷", HarmonicAnalyzer.analyzeDegree(dominant7))
        assertEquals("I/III", HarmonicAnalyzer.analyzeDegree(tonicOverM))
        // Chromatic notes: r-fi-l is the secondary dominant II.
        assertEquals("II", HarmonicAnalyzer.analyzeDegree(mapOf(1 to "l", 2 to "fi", 3 to "r", 4 to "r₁")))
        // "m•f" cells are two chords in one column, joined by two spaces.
        assertEquals("I  V⁷", HarmonicAnalyzer.analyzeDegree(mapOf(1 to "m•f", 2 to "d•r", 3 to "s•t", 4 to "d•s₁")))
        assertEquals("", HarmonicAnalyzer.analyzeDegree(mapOf(1 to "", 2 to "-")))
    }

    @Test
    fun chordNamesFollowTheSongKeyAndTheTransposition() {
        assertEquals("D", HarmonicAnalyzer.analyzeChordName(dominant, "G"))
        assertEquals("F⁷", HarmonicAnalyzer.analyzeChordName(dominant7, "Bb"))
        assertEquals("Bb/D", HarmonicAnalyzer.analyzeChordName(tonicOverM, "Bb"))
        // Transposed to C the song still sounds in G (interval 7); one step up it sounds in Ab.
        assertEquals("D", HarmonicAnalyzer.analyzeChordName(dominant, "G", 7))
        assertEquals("Eb", HarmonicAnalyzer.analyzeChordName(dominant, "G", 8))
        // A minor song is sung in lah-mode: d is the relative major's tonic, also when transposed.
        assertEquals("D", HarmonicAnalyzer.analyzeChordName(dominant, "Em"))
        assertEquals("D", HarmonicAnalyzer.analyzeChordName(dominant, "Em", 4))
        // An unknown key counts as C.
        assertEquals("G", HarmonicAnalyzer.analyzeChordName(dominant, "H"))
    }
}
