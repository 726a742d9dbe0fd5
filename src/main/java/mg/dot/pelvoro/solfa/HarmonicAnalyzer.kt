package mg.dot.pelvoro.solfa

/**
 * Harmonic analysis engine.
 *
 * Two analysis modes, both producing identical chord structure:
 *   • analyzeChordName(notes, key)  → "G⁷", "Cmaj⁷", "Aₘ/E" …
 *   • analyzeDegree(notes)          → Roman numerals: "V⁷", "II⁷", "Imaj⁷" …
 *
 * All modes support multi-note slices: a cell like "d•r•m" is treated as a
 * vertical 3-note chord (simultaneous) while the column still represents
 * a single note (melodic direction).  Analysis is done once per slice and
 * the results are joined with a large gap.
 */
object HarmonicAnalyzer {

    // ── Lookup tables ──────────────────────────────────────────────────────────

    private val solfaToSemitones = mapOf(
        "d" to 0,  "D" to 1,  "r" to 2,  "R" to 3,
        "m" to 4,  "f" to 5,  "F" to 6,  "s" to 7,
        "S" to 8,  "l" to 9,  "T" to 10, "t" to 11
    )

    private val semitoneToDegree = mapOf(
        0 to "I",  1 to "bII", 2 to "II",  3 to "bIII",
        4 to "III",5 to "IV",  6 to "#IV", 7 to "V",
        8 to "bVI",9 to "VI",  10 to "bVII",11 to "VII"
    )

    private val noteNames = listOf(
        "C", "C#", "D", "Eb", "E", "F",
        "F#", "G", "Ab", "A", "Bb", "B"
    )

    private val keyOffsets = mapOf(
        "C" to 0,  "C#" to 1, "Db" to 1,  "D" to 2,  "Eb" to 3, "E" to 4,
        "F" to 5,  "F#" to 6, "Gb" to 6,  "G" to 7,  "Ab" to 8, "A" to 9,
        "Bb" to 10,"B" to 11
    )

    // ── Chord definitions ──────────────────────────────────────────────────────

    data class ChordDef(
        val name: String,
        val structure: Set<Int>,
        val mandatory: Set<Int>,
        val baseWeight: Int
    )

    private val chordDefinitions = listOf(
        // ── 4-note (4.0) ───────────────────────────────────────────────────
        ChordDef("maj⁷",   setOf(0,4,7,11), setOf(4,11),  12),
        ChordDef("⁷",      setOf(0,4,7,10), setOf(4,10),  12),
        ChordDef("ₘ⁷",     setOf(0,3,7,10), setOf(3,10),  12),
        ChordDef("dim⁷",   setOf(0,3,6,9),  setOf(3,6,9), 12),
        ChordDef("ₘ⁷b⁵",   setOf(0,3,6,10), setOf(3,6,10),12),
        ChordDef("⁷sus⁴",  setOf(0,5,7,10), setOf(5,10),  12),
        ChordDef("maj⁷sus²",setOf(0,2,7,11),setOf(2,11),   12),
        ChordDef("maj⁷#¹¹", setOf(0,4,6,7,11), setOf(4,6,11), 12),
        // ── add tension ────────────────────────────────────────────────────
        ChordDef("add⁹",   setOf(0,2,4,7),   setOf(2,4),   11),
        ChordDef("ₘadd⁹",  setOf(0,2,3,7),   setOf(2,3),   11),
        ChordDef("add¹¹",  setOf(0,4,5,7),   setOf(4,5),   11),
        // ── 3-note triads (3.0) ────────────────────────────────────────────
        ChordDef("",       setOf(0,4,7),     setOf(4),     8),
        ChordDef("ₘ",      setOf(0,3,7),     setOf(3),     8),
        ChordDef("dim",    setOf(0,3,6),     setOf(3,6),   8),
        ChordDef("aug",    setOf(0,4,8),     setOf(4,8),   8),
        ChordDef("sus²",   setOf(0,2,7),     setOf(2),     8),
        ChordDef("sus⁴",   setOf(0,5,7),     setOf(5),     8),
        // ── 2-note (2.0) ───────────────────────────────────────────────────
        ChordDef("⁵",      setOf(0,7),       setOf(7),     5),
        ChordDef("",       setOf(0,4),       setOf(4),     5),
        ChordDef("ₘ",      setOf(0,3),       setOf(3),     5),
        // ── 1-note fallback (1.0) ──────────────────────────────────────────
        ChordDef("",       setOf(0),         emptySet(),   3)
    )

    // ── Public API ─────────────────────────────────────────────────────────────

    /** Separators recognised between notes inside one stacked cell. */
    private val MULTI_NOTE_SEPARATORS = Regex("[•/|+ ]+")

    /**
     * Split one voice's raw cell value into a list of per-slice notes.
     * e.g. "d•m•s" → ["d","m","s"], "1" → ["1"], "" → [""]
     * All voices must produce a list of the SAME length (pad with last element).
     */
    fun splitSlices(notes: Map<Int, String>): List<Map<Int, String>> {
        val splitRaw = notes.mapValues { (_, raw) ->
            raw.split(MULTI_NOTE_SEPARATORS)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .ifEmpty { listOf("") }
        }
        // An empty map has no values, so one slice is still produced.
        val sliceCount = splitRaw.values.maxOfOrNull { it.size } ?: 1
        return (0 until sliceCount).map { idx ->
            splitRaw.mapValues { (_, parts) -> if (idx < parts.size) parts[idx] else parts.last() }
        }
    }

    fun analyzeDegree(notes: Map<Int, String>): String {
        val slices = splitSlices(notes)
        val isMulti = slices.size > 1

        val degrees = slices.map { sliceNotes ->
            val activeNotes = cleanNotes(sliceNotes)
            if (!isMulti) printTable(activeNotes)   // skip per-slice table in multi mode
            // A slice with no recognised note gives "", which is filtered before joining so it
            // leaves no gap.
            val match = findChordMatch(activeNotes) ?: return@map ""
            val rootDegreeStr = semitoneToDegree[match.root] ?: ""
            val baseChordName = rootDegreeStr + match.quality
            buildSlashNotation(baseChordName, match) { semitoneToDegreeStr(it) }
        }
        if (isMulti) printTableMulti(notes, slices)
        // Two spaces separate slice results, matching analyzeChordName.
        return degrees.filter { it.isNotEmpty() }.joinToString("  ")
    }

    /**
     * Convert solfa notes to chord name (absolute letter names).
     * A non-zero transposeInt names the chords in the key the transposed song sounds in; otherwise songKey does.
     *
     * Multi-note cells are split into vertical slices; each slice is analyzed
     * independently and results are joined with "  ".
     */
    fun analyzeChordName(
        notes: Map<Int, String>,
        songKey: String = "C",
        transposeInt: Int = 0
    ): String {
        // The key the song sounds in (the song key, or the transposed one; a minor key as its
        // relative major); an unknown key counts as C.
        val key = Transpose.soundingKey(songKey, transposeInt)
        val k = keyOffsets[key] ?: Transpose.keyIndex(key).coerceAtLeast(0)
        val offset = ((k % 12) + 12) % 12
        return splitSlices(notes).map { sliceNotes ->
            val activeNotes = cleanNotes(sliceNotes)
            val match = findChordMatch(activeNotes) ?: return@map ""
            // Root and bass are already 0..11 and offset is normalised, so this index always lands
            // inside noteNames.
            val rootName = noteNames[((offset + match.root) % 12 + 12) % 12]
            val baseChordName = rootName + match.quality
            // No slash is shown when the bass is unknown or already the root.
            if (match.bass != -1 && match.bass != match.root)
                baseChordName + "/" + noteNames[((offset + match.bass) % 12 + 12) % 12]
            else baseChordName
        }.filter { it.isNotEmpty() }.joinToString("  ")
    }

    // ── Internal helpers ───────────────────────────────────────────────────────

    private fun cleanOneNote(raw: String): String {
        // Octave marks, sub/superscript digits and dash holds are removed so only the syllable
        // remains for the lookup table.
        val stripped = raw
            .replace(Regex("[()₁₂₃₄¹²³⁴]"), "")
            .replace("'",  "")
            .replace(",",  "")
            .replace("z",  "")   // strip so "t,z" → "t"
            .replace("w",  "")   // strip so "r,w" → "r"
            .replace("―",  "")
            .replace("—",  "")
            .trim()
        // Raised and lowered syllables are tested by substring, so order matters only if a cell
        // contains two of them; the first listed wins.
        return when {
            "di" in stripped -> "D"
            "ri" in stripped -> "R"
            "fi" in stripped -> "F"
            "si" in stripped -> "S"
            "ta" in stripped -> "T"
            else -> stripped
        }
    }

    /** Maps raw cell strings to canonical solfa symbols (handles raised notes). */
    private fun cleanNotes(notes: Map<Int, String>): Map<Int, String> =
        notes.mapValues { (_, v) -> cleanOneNote(v) }


    // Walks the four voices; nothing is printed.
    private fun printTable(cleanedNotes: Map<Int, String>) {
        val labels = mapOf(1 to "S", 2 to "A", 3 to "T", 4 to "B")
        (1..4).forEach { }
    }

    /**
     * Multi-slice version: lays out each vertical slice as a column so cells
     * like "d•r•m" can be checked against their individual notes.
     * The text is built but not printed.
     */
    private fun printTableMulti(
        raw: Map<Int, String>,
        slices: List<Map<Int, String>>
    ) {
        val labels = mapOf(1 to "S", 2 to "A", 3 to "T", 4 to "B")
        val header = (1..slices.size).joinToString(" │ ") { "Note$it  " }
        (1..4).forEach { voiceIdx ->
            val row = slices.mapIndexed { _, slice -> (slice[voiceIdx] ?: "").padEnd(5) }
                .joinToString(" • ")
        }
    }

    private fun findChordMatch(notes: Map<Int, String>): FullMatch? {
        // notes: S=1, A=2, T=3, B=4
        val solfaValues = notes.values
            .filter { it.isNotEmpty() }
            .mapNotNull { solfaToSemitones[it] }
        if (solfaValues.isEmpty()) return null

        val uniqueSet  = solfaValues.toSet()
        // Only voice 4 is read as the bass; a missing or unrecognised bass note leaves bassPc at
        // -1 and disables both the inversion pass and the slash.
        val bassRaw    = notes[4]?.trim() ?: ""   // voice 4 = B
        val bassPc     = solfaToSemitones[bassRaw] ?: -1

        var bestMatch: FullMatch? = null
        var maxScore  = -1

        // ── Pass 1: bass-as-root forced candidate (inversions) ────────────────
        if (bassPc != -1) {
            // Adding 12 before the modulo keeps intervals in 0..11 since both operands are already
            // 0..11.
            val intervals = uniqueSet.map { ((it - bassPc + 12) % 12) }.toSet()
            val analysis  = detectQuality(intervals)
            // Weight 8 is the lowest score a full triad can reach, so a bare dyad or single note
            // over the bass does not force an inversion reading.
            if (analysis != null && analysis.weight >= 8) {
                maxScore  = analysis.weight
                bestMatch = FullMatch(bassPc, analysis.quality, bassPc)
            }
        }

        // ── Pass 2: every note as candidate root ─────────────────────────────
        for (candidateRoot in uniqueSet) {
            val intervals = uniqueSet.map { ((it - candidateRoot + 12) % 12) }.toSet()
            val analysis  = detectQuality(intervals) ?: continue

            var currentScore = analysis.weight
            if (candidateRoot == bassPc)                   // bass bonus
                currentScore += 2
            // Candidate roots are semitones relative to the key, so this set is the major scale
            // degrees of the song key.
            if (candidateRoot in setOf(0,2,4,5,7,9,11))   // diatonic bonus
                currentScore += 1

            // Pass 2 must strictly beat the forced bass candidate; with bass bonus 2 and diatonic
            // bonus 1 the bass root itself usually wins again, e.g. C-E-G over bass E: root E
            // gives no triad, root C scores 11+1=12 and yields a slash chord.
            if (currentScore > maxScore) {
                maxScore  = currentScore
                bestMatch = FullMatch(candidateRoot, analysis.quality, bassPc)
            }
        }
        return bestMatch
    }

    private data class QualityResult(val quality: String, val weight: Int)

    private fun detectQuality(intervals: Set<Int>): QualityResult? {
        /**
         * Every interval set is measured from a candidate root, so a set without 0 has no root and
         * cannot name a chord.
         */
        if (0 !in intervals) return null
        var best: ChordDef? = null
        var bestScore = -1

        for (chord in chordDefinitions) {
            // A definition is only considered when all its mandatory intervals are present; the
            // single-note fallback has none, so any set containing 0 matches it.
            if (!intervals.containsAll(chord.mandatory)) continue
            val matches   = intervals.count { it in chord.structure }
            val extraGap  = intervals.count { it !in chord.structure }
            // Up to one foreign interval is tolerated on chords of three or more notes, none on
            // dyads; each foreign interval costs 3 points, e.g. {0,4,7,10} against the triad
            // scores 8+3-3=8 while the dominant seventh scores 12+4=16.
            val penCount  = if (chord.structure.size <= 2) 0 else 1  // 2-note chords: 0 tolerance
            if (extraGap <= penCount) {
                val score = chord.baseWeight + matches - (extraGap * 3)
                // Strict comparison keeps the earlier definition on ties, so list order decides
                // between equal scores.
                if (score > bestScore) {
                    bestScore = score
                    best = chord
                }
            }
        }
        return best?.let { QualityResult(it.name, bestScore) }
    }

    private data class FullMatch(
        val root: Int,
        val quality: String,
        val bass: Int
    )


    // Returns Roman numeral string or "" for unknown semitone
    internal fun semitoneToDegreeStr(semitone: Int): String =
        semitoneToDegree[semitone] ?: ""

    private fun buildSlashNotation(
        chordName: String,
        match: FullMatch,
        toStr: (Int) -> String
    ): String =
        if (match.bass != -1 && match.bass != match.root)
            chordName + "/" + toStr(match.bass)
        else chordName
}
