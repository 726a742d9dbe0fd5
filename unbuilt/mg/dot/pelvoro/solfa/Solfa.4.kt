/*
 * Builds a MIDI file from a pitch list by laying every stanza end to end on one timeline.
 * generateMidiFile runs on a background coroutine, chained after any earlier run. For each stanza
 * it attaches that stanza's lyrics to the shared pitch list, expands repeats through the MIDI
 * writer, shifts the result by a running tick offset and collects it. Afterwards it resets the
 * shared list to the notes plus the lyrics of the stanza on screen. It then sorts the collected
 * events, reads voice instruments and volumes from settings, transposes the key and hands
 * everything to the writer, which saves to the given path.
 */
package mg.dot.pelvoro.solfa

import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.midi.MidiPitch
import mg.dot.pelvoro.midi.MidiWriterforEXport
import mg.dot.pelvoro.viewmodel.MidiMarkers

class Solfa(private val pitches: MutableList<MidiPitch>,tuoListLyrics : List<ArrayList<String>>) {

    private var currentJob: Job? = null
    private val fileRepository = FileRepository // injecte ta classe multiplateforme

    /**
     * Splits the solfa text on "!" into key:value entries; limit 2 keeps any further colons inside
     * the value, and a repeated key keeps its last value.
     */
    private val meta = solfa.split("!").filter { it.isNotEmpty() }
        .map {
            val parts = it.split(":", limit = 2)
            parts[0] to parts[1]
        }.toMap()

    private val solfaScope = CoroutineScope(Dispatchers.Default)


    private val prefs: Settings = Settings()

    fun generateMidiFile( bpm: Float,outputPath: String, transpI: Int) {


        // Waits for any earlier parse, build or generation still running before launching a new one.
        val previous = currentJob

        // Returns at once; the work below runs later, and currentJob lets the next call wait for
        // it.
        currentJob = solfaScope.launch {
            previous?.join()
            //////////////////////////  LOOP LOGIC FOR ALL STANZAS  //////////////////////////
            val nbStanzas = getSharedScreenModel().nbStanzas.value.takeIf { it > 0 } ?: 1
            val currentTuoList = getSharedScreenModel().tuoList.value

            // Snapshot immuable des notes/meta (sans lyrics)
            val basePitches = pitches.filter { it.metaType != 5 }.map { it.copy() }
            val baseMarkers = getSharedScreenModel().fullMarkers

            val loopedPitches = mutableListOf<MidiPitch>()
            val loopedMarkers = mutableListOf<MidiMarkers>()
            val midiWriter = MidiWriterforEXport(fileRepository)
            //calcul temps global
            val totalGridsInStanza = currentTuoList.size
            val initialBlankTicks = 60L
            var currentTickOffset = initialBlankTicks
            // One grid step is 60 ticks, so the 60-tick lead-in puts the first stanza at tick 60,
            // grid 1.
            var currentGridOffset = (initialBlankTicks / 60).toInt()

            for (stanza in 1..nbStanzas) {
                // Appliquer les lyrics de cette strophe à `pitches`
                attachLyricsToPitches(currentTuoList, stanza)
                // Lyrics are events with metaType 5; after attachLyricsToPitches they are read
                // back from pitches and added to fresh copies of the base notes, so one stanza's
                // lyrics never carry into the next.
                val stanzaLyrics = pitches.filter { it.metaType == 5 }.map { it.copy() }
                val stanzaPitches = basePitches.map { it.copy() } + stanzaLyrics

                // Remplace DC/Segno en générant une timeline complète
                val (expandedPitches, expandedMarkers) = midiWriter.expandDaCapoAndSegno(
                    sourcePitches = stanzaPitches,
                    markers = baseMarkers
                )
                // Décalage de ticks pour chaque pitch de cette strophe
                for (p in expandedPitches) {
                    val shifted = p.copy().apply {
                        tick += currentTickOffset.toInt()
                        // copyOf gives each shifted pitch its own metaBytes array instead of one
                        // shared with the expanded source.
                        metaBytes = metaBytes.copyOf()
                    }
                    loopedPitches.add(shifted)
                }
                //Décallage des marqueurs
                for (m in expandedMarkers) {
                    // Markers without a gridIndex are placed as if at grid 0 of their stanza.
                    val shifted = m.copy(
                        timestamp = m.timestamp + currentTickOffset,
                        gridIndex = (m.gridIndex ?: 0) + currentGridOffset
                    )
                    loopedMarkers.add(shifted)
                }
                //calcul des offset pour la strophe suivante (avec silence adaptatif)
                val lastNoteGrid = expandedPitches
                    .filter {
                        // Only entries with metaType 0 or below and a non-empty pitch count when
                        // finding the last sounding grid.
                        it.metaType <= 0 &&
                                it.pitch.length > 0
                    }
                    .maxOfOrNull { it.tick / 60 }

                val maxGridFromMarkers = expandedMarkers.maxOfOrNull { it.gridIndex ?: 0 }
                val maxGridFromPitches = expandedPitches.maxOfOrNull { it.tick / 60 }

                // The stanza spans at least the full grid list, extended if markers or expanded
                // repeats reach further; for example, 24 grids with a repeat ending at grid 40
                // gives 41 grids.
                val maxStanzaGrid = maxOf(
                    maxGridFromMarkers ?: 0,
                    maxGridFromPitches ?: 0,
                    totalGridsInStanza - 1
                )
                val stanzaGridCount = maxStanzaGrid + 1

                // Between stanzas the next one starts a fixed rest after the last note rather than
                // after the stanza's full length; after the final stanza, or when no note exists,
                // the full length is used. Example: last note at grid 30 with measureInt 6 gives
                // 30 + 3 = 33 grids, advancing the tick offset by 1980.
                val totalGridWithGap = if (stanza < nbStanzas && lastNoteGrid != null) {
                    val measureInt = getSharedScreenModel().measureInt.value.takeIf { it > 0 } ?: 4
                    val gapNoires = when (measureInt) {
                        2, 4, 8, 10 -> 4
                        3, 6, 9, 12 -> 3
                        else -> 4
                    }
                    lastNoteGrid + gapNoires
                } else {
                    stanzaGridCount
                }

                val stanzaTickDuration = totalGridWithGap * 60L

                currentGridOffset += totalGridWithGap
                currentTickOffset += stanzaTickDuration
            }

            // Restauration de l’état courant des pitches (sans lyrics)
            pitches.clear()
            // pitches is the caller's list, so it goes back to notes only, then gets the lyrics of
            // the stanza the screen shows.
            pitches.addAll(basePitches)

            // Appliquer les lyrics de la strophe affichée en UI
            val stanza = getSharedScreenModel().stanza.value.takeIf { it > 0 } ?: 1
            attachLyricsToPitches(currentTuoList, stanza)

            //////////////////////////  END LOOP LOGIC  //////////////////////////

            // 1️⃣ Trier UNE SEULE FOIS les pitches
            val sortedPitches = loopedPitches.sortedWith(
                compareBy({ it.tick }, { it.voiceNumber })
            )

            // 2️⃣ Récupérer les réglages
            val songInstruments = mapOf(
                1 to (prefs.getInt("voice_instrument", 0)),
                2 to (prefs.getInt("voice_instrument", 0)),
                3 to (prefs.getInt("voice_instrument", 0)),
                4 to (prefs.getInt("voice_instrument", 0))
            )
            // All four voices take the single voice_instrument setting. Volumes are read as a
            // comma list; each entry is parsed as a float, truncated and clamped to 0..127, so
            // "90.7" gives 90, "200" gives 127, and a missing or unreadable entry gives 127.
            val voiceVols =prefs.getString("voices_volumes", "127,127,127,127")
            val voiceVolList = voiceVols.split(",")
            val songVolumes = mapOf(
                1 to (voiceVolList.getOrNull(0)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127),
                2 to (voiceVolList.getOrNull(1)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127),
                3 to (voiceVolList.getOrNull(2)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127),
                4 to (voiceVolList.getOrNull(3)?.toFloatOrNull()?.toInt()?.coerceIn(0,127) ?: 127)
            )

            // 3️⃣ Préparer la clé transposée


            val originalKey = getSharedScreenModel().songKey.value
            // The writer gets the transposed key; songKey's value is only read here.
            val transposedKey = Transpose.transposeKey(originalKey, transpI)

            // 4️⃣ BPM de départ


            val bpmFromMeta = meta["p"]?.toFloatOrNull() ?: bpm

            // BPM from the meta entry p wins over the bpm argument whenever it parses as a number.
            // Pitches arrive sorted by tick, then by voiceNumber for events on the same tick.
            midiWriter.process(
                pitches = sortedPitches,
                markers = loopedMarkers, // ← marqueurs boucle
                initBPM = bpmFromMeta,  // ← BPM initial
                instruments = songInstruments,
                volumes = songVolumes,
                songKey = transposedKey
            )


            // Saving happens inside the coroutine, so the file is written only when this job
            // finishes, not when generateMidiFile returns.
            midiWriter.save(outputPath)


        }
    }

    }
