package mg.dot.pelvoro.midi

import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.solfa.Transpose
import mg.dot.pelvoro.viewmodel.MidiMarkers

class MidiWriterKotlin(
    private val fileRepository: FileRepository
) {
    private  val sequence = MidiSequence(60)
    private  val track = sequence.createTrack()
    private var tick = 0L
    private var nextTick = mutableListOf<MidiPitch>()
    private val lastPitch = mutableListOf<Int>()
    private  val useChord =true

    fun addNote(voiceNumber: Int, note: Int, velocity: Int, tick: Long) {
        // Voices map to MIDI channels 0 to 3; voice numbers outside 1..4 are clamped onto the
        // nearest channel.
        val canal = (voiceNumber - 1).coerceIn(0, 3)
        var finalNote = note
        // Voices 3 and 4 sound one octave (12 semitones) lower.
        if (voiceNumber == 3 || voiceNumber == 4) finalNote -= 12
        if (lastPitch.size > voiceNumber && lastPitch[voiceNumber] > 0) {
            // The note still sounding on this voice is stopped at the same tick, just before the
            // new note starts, so its delta is 0.
            sequence.addSequence(canal, lastPitch[voiceNumber], tick)
        }
        var finalVelocity = velocity
        if (finalNote <= 0) {
            // A pitch at or below 0 becomes a note-on of pitch 40 with velocity 0, which is
            // silent.
            finalNote = 40
            finalVelocity = 0
        }
        sequence.addSequence(canal, finalNote, tick, 0x5A,finalVelocity)

        // lastPitch is indexed directly by voiceNumber and grows on demand.
        while (lastPitch.size <= voiceNumber) lastPitch.add(0)
        lastPitch[voiceNumber] = finalNote
    }

    suspend fun save(filePath: String) {
        sequence.write()
        fileRepository.saveFile(filePath, sequence.out.toByteArray())
    }

    fun addMetaMessage(type: Int, tick: Int, nbData: Int, metaByteString: String) {
        sequence.addMeta(type, tick, nbData, metaByteString)
    }

    fun process(
        pitches: List<MidiPitch>,
        markers: List<MidiMarkers> = emptyList(),
        initialKey: String = "C"
    ) {
        // reset time keeping
        var lastTick=0
        nextTick.clear()
        tick = 0

           // ---------------------------------------------------------
        // 2. PARSING DES MARQUEURS
        // ---------------------------------------------------------

        // Regex pour capter "Do dia G", "Do Dia Eb", etc.
        // Supporte les accents optionnels sur Do
        val modulaRegex= Regex("D(ô|o)?\\s*dia\\s*(C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B)", RegexOption.IGNORE_CASE)

        // Map de conversion tick -> NomTonalité ("G", "F", "C", etc.)
        val keyChangeMap = LinkedHashMap<Long, String>()

        // Scan des marqueurs pour trouver les changements de modulation
        markers.forEach { mLineItem ->
            val gridIdx = (mLineItem.gridIndex?: 0) *60L
            mLineItem.marker.forEach { text->
                val cleanText = text.trim()
                val modMatch = modulaRegex.find(cleanText)
                if (modMatch != null) {
                    val targetKey = modMatch.groupValues[2].lowercase().replaceFirstChar { it.uppercase() } // Group 2 correspond à la note (G, Bb...)
                    // Only one key per tick is kept; a later marker at the same grid index
                    // replaces an earlier one.
                    keyChangeMap[gridIdx] = targetKey
                }
            }
        }

    // ---------------------------------------------------------
        // 3. BOUCLE DE Traitement
        // ---------------------------------------------------------

        // Variables d'état pour le calcul de transposition
        var currentKey = initialKey
        val baseKeyIdx = Transpose.keyToNumber.indexOf(initialKey).coerceAtLeast(0)

        for (pe in pitches) {
            val rawTick = pe.tick

            // --- I. PROTOCOLE DE MODULATION ---
            // On regarde s'il y a des changements de modulation prévus à ce tick ou avant
            // Cela gère le passage dans G à m.104 même si une note est à m.105
            val pendingKeyTicks = keyChangeMap.keys.filter { it <= rawTick }.sorted()
            pendingKeyTicks.forEach { keyRawTick ->
                val targetKey = keyChangeMap[keyRawTick] ?: initialKey
                currentKey = targetKey

                // Injection du Meta Event Key Signature (SF/MI)
                val keyIdx = Transpose.keyToNumber.indexOf(targetKey)
                if (keyIdx != -1) {
                    val sf = Transpose.keyToArmature[keyIdx]
                    val keyBytes = byteArrayOf(sf.toByte(), 0x00) // SF, Major (0)
                    // ISO-8859-1 maps each byte to one char, which turns the two raw key-signature
                    // bytes into a string.
                    addMetaMessage(0x59, keyRawTick.toInt(), 2, String(keyBytes, Charsets.ISO_8859_1))
                }
                // Removed once it has been emitted, so each key signature is written only once.
                keyChangeMap.remove(keyRawTick)
            }

            // --- II. CALCUL DE TRANSPOSITION ---
            val currentKeyIdx = Transpose.keyToNumber.indexOf(currentKey).coerceAtLeast(0)
            // The shift is the difference between key indexes, measured from the starting key, not
            // from the previous key.
            val transpositionSemitones = currentKeyIdx - baseKeyIdx

            // --- III. ÉCRITURE DES ÉVÉNEMENTS ---
            if (pe.metaType > 0) {
                val metaDataString = String(pe.metaBytes, Charsets.ISO_8859_1)
                addMetaMessage(pe.metaType, pe.tick, pe.metaByteSize, metaDataString)
            } else if (pe.pitch != "") {
               val pitch = pe.pitch.toInt() + transpositionSemitones
                addNote(pe.voiceNumber,pitch,100, pe.tick.toLong())
            }
        }

    }
}
