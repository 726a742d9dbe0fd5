package mg.dot.pelvoro.midi

/**
 * resolution is written as the header's time division, so it is the number of ticks per quarter
 * note; the writer counts 60 ticks per grid step to match.
 */
class MidiSequence(val resolution: Int=60) {
    val tracks = mutableListOf<MutableList<Byte>>()
    val out = mutableListOf<Byte>()
    /**
     * One delta clock for the whole sequence: every event computes its delta from the tick of the
     * previous event, whatever its kind, so events must be added in non-decreasing tick order.
     */
    private var lastTick =0L
    fun createTrack(): MutableList<Byte>  {
        val newTrack = mutableListOf<Byte>()
        tracks.add(newTrack)
        return newTrack
    }

    fun MutableList<Byte>.write16Bit(value: Int) {
        add(((value shr 8) and 0xFF).toByte())
        add((value and 0xFF).toByte())
    }

    /**
     * Big-endian, as the MIDI file format requires; e.g. 6 gives 00 00 00 06.
     */
    fun MutableList<Byte>.write32Bit(value: Int) {
        add(((value shr 24) and 0xFF).toByte())
        add(((value shr 16) and 0xFF).toByte())
        add(((value shr 8) and 0xFF).toByte())
        add((value and 0xFF).toByte())
    }

    fun MutableList<Byte>.addMidiEvent(
        deltaTicks: Long,
        status: Int,
        data1: Int,
        data2: Int?=null
    ) {
        // 1. Écrire le DeltaTime
        val vlqList = deltaTicks.toVLQList()
        addAll(vlqList)

        // 2. Écrire le Statut
        add(status.toByte())

        // 3. Écrire les Données
        add(data1.toByte())
        // Program change carries one data byte, note and controller events carry two.
        if (data2!=null) {
            add(data2.toByte())
        }
    }

    fun addSequence(canal: Int,pitch:Int, currentTick:Long, type:Int=0x50,finalVelocity:Int = 100) {
        val mytrack = tracks[0]
        when (type) {
            // 0xC0 reuses pitch as the program number; any other type goes through addNote.
            0xC0 -> mytrack.addProgramChange(canal, pitch, currentTick)
            else -> mytrack.addNote(canal, pitch, currentTick, type, finalVelocity)
        }

    }

    fun MutableList<Byte>.addProgramChange(canal: Int, program: Int, currentTick:Long) {
        val deltaTicks = currentTick - lastTick
        lastTick=currentTick
        val status = 0xC0 or (canal and 0x0F)
        addMidiEvent(deltaTicks, status, program, null)
    }

    fun addControlChange(
        canal: Int, controller: Int, value: Int, currentTick: Long
    ) {
        val mytrack = if (tracks.isEmpty()) createTrack() else tracks[0]
        // Clamped so an out-of-order tick gives delta 0 instead of a negative value that toVLQList
        // cannot encode.
        val deltaTicks = (currentTick - lastTick).coerceAtLeast(0)
        lastTick = currentTick

        val status = 0xB0 or (canal and 0x0F)
        mytrack.addMidiEvent(deltaTicks, status, controller, value)
    }

    fun MutableList<Byte>.addNote(
        canal:Int,
        pitch:Int,
        currentTick:Long,
        type: Int=0x50,
        finalVelocity : Int = 100) {
        val deltaTicks = currentTick - lastTick
        // 0x50 (the default) produces a note-off with velocity 0; any other type produces a
        // note-on with finalVelocity.
        val statusBase = when (type) {
            0x50 -> 0x80
            else -> 0x90
        }
        val status = statusBase or canal
        val velocity = if (type == 0x50) 0 else finalVelocity
        lastTick = currentTick

        addMidiEvent(deltaTicks, status, pitch,velocity)
    }

    /**
     * Variable-length quantity: 7 bits per byte, most significant first, bit 7 set on all but the
     * last byte. E.g. 200 gives 0x48 first, then value 1 is inserted in front as 0x81, so the
     * result is 81 48. Values up to 127 give a single byte.
     */
    fun Long.toVLQList(): MutableList<Byte> {
        // Algorithme de calcul du VLQ

        var value = this
        val buffer = mutableListOf<Byte>()

        // Le premier octet (sans le bit 7 actif)
        buffer.add((value and 0x7F).toInt().toByte())
        // Les octets suivants
        while (value > 127) {
            value = value shr 7
            // Le premier octet ajouté à la liste tmp ne gère pa sle bit 7
            // les suivant (à la position 0 de la liste finale) ont leur bit 7 actifs
            buffer.add(0, (((value and 0x7F) or 0x80).toInt()).toByte())
        }
        return buffer
    }

    private fun  writeFileHeader(): MutableList<Byte> {
        val formatType = 1 // Type 1 (plusieurs pistes synchrones)
        val trackCount = tracks.size

        // Magic header
        out.addAll("MThd".map { it.code.toByte() })

        // Longueur de l'entête MThd (toujours 6 octets de données)
        out.write32Bit(6)

        // Type de format (1)
        out.write16Bit(formatType)

        // Nombre de pistes
        out.write16Bit(trackCount)

        // Division de Temps
        out.write16Bit(resolution)
        return out
    }
    private fun writeTrackChunk(trackData: List<Byte>)  {
        // Appended here, not stored in the track, so each track ends with exactly one end-of-track
        // event.
        val endOfTrackMarker :List<Byte> =  listOf(0x00, 0xFF.toByte(), 0x2F, 0x00) // Delta Time 0 + Statut FF + Type 2F + Longueur 0
        // The chunk length counts the track bytes plus the 4-byte marker, but not the 8-byte MTrk
        // header.
        val totalSize = trackData.size + endOfTrackMarker.size
        out.addAll("MTrk".map { it.code.toByte() }) // Magic Header
        out.write32Bit(totalSize)
        out.addAll(trackData)
        out.addAll(endOfTrackMarker)
    }
    /**
     * The header and chunks are appended to out, so write is meant to run once, after all events
     * are added.
     */
    fun write() {
        writeFileHeader()
        for (track in tracks) {
            writeTrackChunk(track)
        }
    }
    fun addMeta(type: Int,tick:Int,nbData: Int, metaByteString: String) {
        // One char per byte (ISO-8859-1) both ways, so binary data such as a flat key signature passes unchanged.
        val metadata=metaByteString.toByteArray(Charsets.ISO_8859_1)
        if (tracks.isEmpty()) {
            // A new track starts empty.
            tracks.add(mutableListOf<Byte>())
        }
        val outTrack = tracks[0]
        val deltaTicks = (tick - lastTick).coerceAtLeast(0)
        lastTick += deltaTicks
        outTrack.addAll(deltaTicks.toVLQList()) // deltaTime
        outTrack.add(0xFF.toByte()) // FF pour meta
        outTrack.add(type.toByte()) // type de données:
        // texte: 01
        // avertissement: 04
        // Cue : 07
        // Changement de signature : 58
        //                                clef du morceau : 59
        //                                                  Tempo : 51
        outTrack.addAll(nbData.toLong().toVLQList())
        // The length field comes from nbData, and the payload is cut to at most nbData bytes.
        outTrack.addAll(metadata.toList().take(nbData))
}

    // Les octets manquants de metaByte sont complétés par 0
    fun addMetaFe(type: Int,tick:Int,nbData: Int, metaByte: ByteArray) {
        if (tracks.isEmpty()) {
            tracks.add(mutableListOf<Byte>())
        }
        val outTrack = tracks[0]
        // The meta sits at its own tick; a tick before the last event gives delta 0.
        val deltaTicks = (tick - lastTick).coerceAtLeast(0)
        lastTick += deltaTicks
        outTrack.addAll(deltaTicks.toVLQList()) // deltaTime
        outTrack.add(0xFF.toByte()) // FF pour meta
        outTrack.add(type.toByte()) // type de données:
        // texte: 01
        // avertissement: 04
        // Cue : 07
        // Changement de signature : 58
        //                                clef du morceau : 59
        //                                                  Tempo : 51
        outTrack.addAll(nbData.toLong().toVLQList())
        // Always writes exactly nbData bytes, so the length field matches the payload even when
        // metaByte is shorter.
        for (i in 0 until nbData) {
            val byteOrNull = metaByte.getOrNull(i) ?: 0.toByte()
            outTrack.add(byteOrNull)
        }
    }
    }
