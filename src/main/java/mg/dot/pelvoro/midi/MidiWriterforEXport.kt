package mg.dot.pelvoro.midi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.solfa.Transpose
import mg.dot.pelvoro.viewmodel.MidiMarkers

class MidiWriterforEXport(private val fileRepository:FileRepository){
    private val sequence = MidiSequence(480)
    private val track = sequence.createTrack()

    private var tick:Long = 0
    private var nextTick = mutableListOf<MidiPitch>()
    private val lastPitch = mutableListOf<Int>()
    private val useChord = true



    fun addNote(voiceNumber: Int, note: Int, velocity: Int, tick: Long) {
        // Channels are limited to 0..3, so voices above 4 share channel 3 and voices at or below 1
        // fall to channel 0.
        val channel = (voiceNumber - 1).coerceIn(0, 3)
        val pitch = when (voiceNumber) {
            // Voices 3 and 4 are written one octave lower.
            3, 4 -> note - 12
            else -> note
        }
        sequence.let {
            // Le noteOff precedent uniquement si la note est valide
            if(lastPitch.size > voiceNumber && lastPitch[voiceNumber] > 0)
                // This turns off the voice's previous note at the new note's tick, so notes in a
                // voice never overlap. process() releases the final note of each voice at its end.
                sequence.addSequence(channel,lastPitch[voiceNumber],tick)
            val finalPitch:Int
            val finalVelocity:Int
            if (pitch > 0) {
                finalPitch = pitch
                finalVelocity = velocity
            } else {
                // A rest (pitch <= 0) still emits a zero-velocity note at pitch 40. That pitch is
                // stored as the voice's last pitch, so the next call turns it off like any other
                // note.
                finalPitch = 40
                finalVelocity = 0
            }
            it.addSequence(channel,finalPitch,tick,90, finalVelocity)

            //sinon la Note précédente devient la Note actuelle pour le noteOff
            while (lastPitch.size <= voiceNumber) lastPitch.add(0) // Ajouter des 0 si voiceNumber depasse la taille de liste
            lastPitch[voiceNumber] = finalPitch
        }
    }

    suspend fun save(filePath:String) {
        withContext(Dispatchers.Default) { // C'est ici que le travail lourd se fait
            sequence.write()
            fileRepository.saveLocalFile(filePath,sequence.out.toByteArray())
        }
    }


    /*
        Meta messages
     */
    fun addMetaMessage(type: Int, tick: Int, nbData: Int, metaBytes: ByteArray) {
        // Utilisation de la méthode de votre séquenceur qui injecte le message directement
        sequence.addMetaFe(type, tick, nbData, metaBytes)
    }

    /**
     * Écrit le meta-message de tempo dans la séquence.
     */
    fun setTempoMeta(bpm: Float, tickPosition: Int = 0) {
        // Calcul des microsecondes par noire
        val mpqn = (60000000f / bpm.coerceAtLeast(1f)).toInt()
        val bytes = byteArrayOf(
            ((mpqn shr 16) and 0xFF).toByte(),
            ((mpqn shr 8) and 0xFF).toByte(),
            (mpqn and 0xFF).toByte()
        )
        // 1. Déclaration du Meta-Message au MidiSequence
        // Type Meta Tempo : 0x51 (81)
        addMetaMessage(0x51, tickPosition, 3, bytes)
    }

    /**
     * Ajoute un message de changement de programme (Instrument) 192
     */
    fun setProgramChange(voiceNumber: Int, instrumentProgram: Int, tickPosition: Long = 0L) {
        val channel = (voiceNumber - 1).coerceIn(0, 3)
        val program = instrumentProgram.coerceIn(0, 127)
        // Program change is written through the generic addSequence with status 192; the program
        // goes in the pitch slot and the velocity is 0.
        sequence.addSequence(channel,program,tickPosition,192,0)
    }

    /**
     * Ajoute un message de contrôle (CC) 176 tel que le volume (7) ou l'expression (11).
     */
    fun addControlChange(voiceNumber: Int, controller: Int, value: Int, tickPosition: Long) {
        (voiceNumber - 1).coerceIn(0, 3).let { channel ->
            val ctrl = controller.coerceIn(0, 127)
            val valByte = value.coerceIn(0, 127)
            sequence.addControlChange(channel,ctrl,valByte,tickPosition)
        }
    }

    /**
     * Développe les marqueurs Da Capo (D.C.) et Dal Segno (D.S.) du morceau
     * pour créer une partition linéaire et répétée correctement.
     */
    fun expandDaCapoAndSegno(
        initialPitches: List<MidiPitch>,
        initialMarkers: List<MidiMarkers>
    ): Pair<List<MidiPitch>, List<MidiMarkers>> {
        var currentPitches = initialPitches
        var currentMarkers = initialMarkers

        // Regex plus souples pour accepter les points (DC, D.C, D.C. etc.)
        val dcRegex = Regex("""\bD\.?C\b\.?""", RegexOption.IGNORE_CASE)
        val dsRegex = Regex("""\bD\.?S\b\.?""", RegexOption.IGNORE_CASE)
        val fineRegex = Regex("""\b(fine|fin|farany|end)\b""", RegexOption.IGNORE_CASE)

        var iterationCount = 0
        // Each pass consumes one DC or DS marker but may duplicate others that lie inside the
        // repeated segment. This cap keeps such chains from expanding forever; when it is reached,
        // any remaining jumps are left unexpanded.
        val maxIterations = 20 // Sécurité anti-boucle infinie

        while (iterationCount < maxIterations) {
            iterationCount++

            // 1. Chercher un marqueur DC ou DS qui n'a pas encore été neutralisé
            val jumpMarker = currentMarkers.sortedBy { it.gridIndex ?: 0 }.find { m ->
                m.marker.any { it.trim().let { s -> dcRegex.containsMatchIn(s) || dsRegex.containsMatchIn(s) } }
            } ?: break // Si aucun marqueur n'est trouvé, la boucle se brise

            val candidateGridIdx = jumpMarker.gridIndex ?: 0
            // Le saut a lieu juste après la case du marqueur
            val jumpGridIndex = candidateGridIdx + 1
            val jumpRawTick = jumpGridIndex * 480L
            val isDsJump = jumpMarker.marker.any { dsRegex.containsMatchIn(it.trim()) }

            // 2. Neutraliser le marqueur traité dans la liste actuelle
            currentMarkers = currentMarkers.map { m ->
                if (m === jumpMarker || (m.gridIndex == candidateGridIdx && m.marker == jumpMarker.marker)) {
                    // The DC and DS text is removed from the handled marker rather than the marker
                    // itself, so a later pass cannot pick the same jump again while its other
                    // labels survive. Copies made from it also carry no jump.
                    m.copy(marker = m.marker.map { it.replace(dcRegex, "").replace(dsRegex, "") })
                } else {
                    m
                }
            }

            // 3. Déterminer le repère de départ du repetition (Dal Segno ou Début)
            val startRepeatGridIndex = if (isDsJump) {
                // Chercher le Coda/Segno $ le plus proche remontant
                currentMarkers
                    .lastOrNull { (it.gridIndex ?: 0) <= jumpGridIndex && it.marker.any { s -> s.contains("$") } }
                    ?.gridIndex ?: 0
            } else {
                0
            }
            val startRepeatRawTick = startRepeatGridIndex * 480L

            // 4. Déterminer le repère de fin (Fine ou fin de la portée à l'endroit du DC)
            val fineMarker = currentMarkers.find { m ->
                val gIdx = m.gridIndex ?: 0
                gIdx >= startRepeatGridIndex && gIdx <= jumpGridIndex && m.marker.any { itStr -> itStr.trim().let { s -> fineRegex.containsMatchIn(s) } }
            }
            // With no Fine marker between the repeat start and the jump, the repeat ends at the
            // marker's own cell, so the segment runs up to the jump point.
            val endRepeatGridIndex = fineMarker?.gridIndex ?: candidateGridIdx
            val endRepeatRawTick = endRepeatGridIndex * 480L

            // --- DÉBUT DE LA PHASE DE DUPLICATION ---

            // Calcul du décalage (delta) estimating l'écart de Tick
            val gridDeltaToJump = jumpGridIndex - startRepeatGridIndex
            // Les pitchs sont stockés avec tick * 8
            val pitchTickDeltaToJump = gridDeltaToJump * 60 // 480 ticks de grille / 8

            // --- FILTRAGE DES NOTES (PITCHES) ---
            val pre = currentPitches.filter { it.tick * 8L < jumpRawTick }
            // Markers sit on a grid of 480 ticks per cell while pitch ticks are stored divided by
            // 8, so every pitch tick is multiplied by 8 before comparing. Example: grid index 3 is
            // raw tick 1440, which matches a pitch tick of 180.
            val segment = currentPitches.filter { it.tick * 8L in startRepeatRawTick..endRepeatRawTick }
            val segCopy = segment.map { it.copy(tick = it.tick + pitchTickDeltaToJump) }

            val segmentDurationGrid = endRepeatGridIndex - startRepeatGridIndex
            val tickDurationShift = (segmentDurationGrid + 1) * 60
            // Everything after the jump moves later by the length of the repeated segment in pitch
            // ticks, so it plays after the copy. Example: repeating grid 0 to 4 (five cells) shifts
            // the tail by 5 * 60 = 300.
            val post = currentPitches.filter { it.tick * 8L >= jumpRawTick }.map { it.copy(tick = it.tick + tickDurationShift) }

            currentPitches = pre + segCopy + post

            // --- FILTRAGE DES MARKERS ---
            val preM = currentMarkers.filter { (it.gridIndex ?: 0) < jumpGridIndex }
            val segmentM = currentMarkers.filter { (it.gridIndex ?: 0) in startRepeatGridIndex..endRepeatGridIndex }
            val segCopyM = segmentM.map { it.copy(gridIndex = (it.gridIndex ?: 0) + gridDeltaToJump) }
            // Markers after the jump shift by whole grid cells (segmentDurationGrid + 1), unlike
            // pitches, which shift by that value times 60.
            val postM = currentMarkers.filter { (it.gridIndex ?: 0) >= jumpGridIndex }.map { it.copy(gridIndex = (it.gridIndex ?: 0) + segmentDurationGrid + 1) }

            currentMarkers = preM + segCopyM + postM
        }

        return Pair(currentPitches, currentMarkers)
    }

    // 🌟 1. ON AJOUTE LE TEMPO EN PARAMÈTRE DE LA FONCTION
    fun process(
        pitches: List<MidiPitch>,
        markers: List<MidiMarkers> = listOf(),
        initialBpm: Float = 120f,
        voiceInstruments: Map<Int, Int> = mapOf(1 to 0, 2 to 0, 3 to 0, 4 to 0),
        voiceVolumes: Map<Int, Int> = mapOf(1 to 127, 2 to 127, 3 to 127, 4 to 127),
        initialKey: String = "C",
        initialOffsetTicks: Long = 480L
    ) {
        // On déplie les Da Capo au Dal Segno
        val (effectivePitches, effectiveMarkers) = expandDaCapoAndSegno(pitches, markers)

        // The class keeps sequence state between calls, so calling process twice on one instance
        // appends a second copy to the same track.
        var lastTick = 0
        nextTick.clear()
        tick = 0L

        // 🌟 2. ON ÉCRIT LE TEMPO DANS LE FICHIER DÈS LE DÉBUT (Tick 0)
        setTempoMeta(initialBpm, 0)
        // Injection des instruments par défaut au démarrage
        voiceInstruments.forEach { (voiceIdx, program) ->
            setProgramChange(voiceIdx, program, 0L)
        }

        // Injection des volumes par défaut au démarrage (CC 7: Main Volume)
        voiceVolumes.forEach { (voiceIdx, vol) ->
            addControlChange(voiceIdx, 7, vol, 0L)
        }

        val timeOffset = initialOffsetTicks

        val nuanceMap = mutableMapOf<Long, Int>()
        val fermataTicks = mutableSetOf<Long>()
        val textMetaMap = mutableMapOf<Long, MutableList<String>>()
        val keyChangeMap = mutableMapOf<Long, String>()
        val tempoChangeMap = mutableMapOf<Long, Float>()
        // Each entry maps a start tick to a (type, endTick) pair. All ticks here are raw ticks
        // before timeOffset is added.
        val hairpinMap = mutableMapOf<Long, Pair<String, Long>>()

        // Etat de construction pour détecter les paires de hairpins depuis vos marqueurs séparés
        var pendingHairpinType: String? = null
        var pendingHairpinStartTick: Long? = null

        // Caches pour l'accès rapide aux flags métadonnées
        val markersByGrid = effectiveMarkers.associateBy { (it.gridIndex ?: 0) * 480L }

        // Regex de détection pour les marqueurs
        val modulaRegex = Regex("D(ô|o)?\\s*dia\\s*(C|Db|D|Eb|E|F|Gb|G|Ab|A|Bb|B)", RegexOption.IGNORE_CASE)
        val tempoRegex = Regex("^(?:♩|P)\\s*[:=]\\s*(\\d+)", RegexOption.IGNORE_CASE)

        // 2. Prétraitement des marqueurs AVEC DÉTECTION INTELLIGENTE DES HAIRPINS
        effectiveMarkers.forEach { m ->
            var gridTick = ((m.gridIndex ?: 0) * 480L)

            m.marker.forEach { text ->
                val cleanText = text.trim()

                val vel = getVelocityFromNuance(cleanText) ?: -1
                val tempoMatch = tempoRegex.find(cleanText)
                val modMatch = modulaRegex.find(cleanText)

                if (vel != -1) nuanceMap[gridTick] = vel
                tempoMatch?.groupValues?.get(1)?.toFloatOrNull()?.let { tempoChangeMap[gridTick] = it }
                if (text.contains("\uD834\uDD10")) {fermataTicks.add(gridTick) }
                modMatch?.let { keyChangeMap[gridTick] = it.groupValues[2].lowercase().replaceFirstChar { c -> c.uppercase() } }

                // 🎶 GESTION DÉTERMINISTE DES HAIRPINS (Système de jonction de tick)
                val isCres = cleanText == "<" || cleanText.lowercase().startsWith("cres")
                val isDecres = cleanText == ">" || cleanText.lowercase().startsWith("decresc")

                if (isCres || isDecres) {
                    // Si un hairpin était déjà en cours, on le ferme 960 ticks après son début
                    pendingHairpinStartTick?.let { startTk ->
                        pendingHairpinType?.let { type ->
                            hairpinMap[startTk] = Pair(type, startTk + 960L)
                        }
                    }
                    pendingHairpinType = if (isCres) "<" else ">"
                    pendingHairpinStartTick = gridTick
                } else if (cleanText == "=") {
                    if (pendingHairpinStartTick != null && pendingHairpinType != null) {
                        // An "=" closes the pending hairpin at this tick. An "=" with nothing
                        // pending is ignored and does not become text.
                        hairpinMap[pendingHairpinStartTick!!] = Pair(pendingHairpinType!!, gridTick)
                        pendingHairpinType = null
                        pendingHairpinStartTick = null
                    }
                }

                // Métadonnées textuelles pures restantes
                if (!isCres && !isDecres && cleanText != "<" && cleanText != ">" && cleanText != "=" &&
                    !cleanText.contains("\uD834\uDD10") && vel == -1 && tempoMatch == null && modMatch == null) {
                    textMetaMap.getOrPut(gridTick) { mutableListOf() }.add(text)
                }
            }
        }

        val processedFermataTicks = mutableSetOf<Long>()

        // --- CONSTANTES DE MÉTAPHORE D'ORGUE ---
        val holdDuration = (1440).toLong() // 3 noires * 480 ticks
        val pendingSustainOff = mutableListOf<Pair<Long, Int>>() // Stocke (TickCible, VoiceNumber)

        // 🌟 1. FERMETURE DE SÉCURITÉ : Si un hairpin n'a pas été fermé par un '=', on l'ouvre pendant 960 ticks
        if (pendingHairpinStartTick != null && pendingHairpinType != null) {
            // A hairpin still open after all markers gets the same default length of 960 ticks.
            hairpinMap[pendingHairpinStartTick] = Pair(pendingHairpinType, pendingHairpinStartTick + 960L)
        }

        var currentKey = initialKey
        var baseVelocity = Dynamic.MF.velocity
        var baseExpression = 64
        // The level a first hairpin starts from is sent with the other settings at tick 0.
        for (pVoice in 1..4) addControlChange(pVoice, 11, baseExpression, 0L)
        val stepExpressionDelta = 10
        val baseKeyIdx = Transpose.keyToNumber.indexOf(initialKey).let { if (it == -1) 0 else it }
        val stepDelta = 20
        val processedHairpins = mutableSetOf<Long>()
        // Each voice's last note ends at its start plus its duration (pitch ticks times 8).
        val noteEnds = mutableMapOf<Int, Long>()

        // Pitch ticks are multiplied by 8 into raw ticks so they line up with the marker maps, and
        // they are sorted so meta events are emitted in time order.
        val pitchesByTick = effectivePitches.groupBy { (it.tick * 8L) }.toSortedMap()

        var applyFermataOnNextTick = false
        // 3. Traitement chronologique des événements MIDI
        pitchesByTick.forEach { (rawTick, eventsAtTick) ->

            val adjustedTickForRelease = rawTick + timeOffset

            // A. Libération des pédales de l'orgue si l'heure d'ouverture est atteinte
            val iterator = pendingSustainOff.iterator()
            while (iterator.hasNext()) {
                val (offTick, voiceNum) = iterator.next()
                // pendingSustainOff is never filled in this method, so this loop and the final
                // flush emit nothing unless entries are added elsewhere.
                if (offTick <= adjustedTickForRelease) {
                    addControlChange(voiceNum, 64, 0, offTick)
                    iterator.remove()
                }
            }

            // B. Traitement du point d'orgue
            var isFermataAtThisTick = (fermataTicks.contains(rawTick) && !processedFermataTicks.contains(rawTick)) || applyFermataOnNextTick

            // Si c'est le premier passage sur une fermate template "D.D", on ne coupe pas le son (on remet le flag à false)
            if (isFermataAtThisTick) {
                if (applyFermataOnNextTick) {
                    applyFermataOnNextTick = false // On consomme le flag reporté pour couper le son ici
                } else {
                    processedFermataTicks.add(rawTick)
                    val gridIndexApprox = rawTick / 480L
                    val matchedMarker = markersByGrid[gridIndexApprox * 480L]
                    val template = matchedMarker?.template ?: ""

                    if (template.equals("D.D", ignoreCase = true)) {
                        // For a "D.D" template, the first fermata is skipped and the next tick
                        // with notes is flagged instead. isFermataAtThisTick is not used later for
                        // sound.
                        applyFermataOnNextTick = true // On reporte la coupure d'orgue à la prochaine occurrence (le Coda)
                        isFermataAtThisTick = false   // On n'applique pas la fermate sur cette première occurrence
                    }
                }
            }

            nuanceMap[rawTick]?.let { baseVelocity = it }
            val adjustedTick = rawTick + timeOffset

            // B. Application des hairpins d'expression globale si jonction validée
            hairpinMap.forEach { (startTick, data) ->
                val (type, endTick ) = data

                // Une fois la fin du Hairpin atteinte
                if (rawTick >= endTick && !processedHairpins.contains(startTick)) {
                    if (type == "<") baseExpression = (baseExpression + stepDelta).coerceIn(0, 127)
                    else if (type == ">") baseExpression = (baseExpression - stepDelta).coerceIn(0, 127)
                    processedHairpins.add(startTick)
                    for (pVoice in 1..4) addControlChange(pVoice, 11, baseExpression, adjustedTick)
                }
            }

            // C. Injection de CC 11 (Expression) fluide et lisse à la volée
            var currentExpression = baseExpression

            // Only the first matching hairpin is applied when several overlap. Expression CC is
            // sent at the notes' adjusted tick.
            val activeHairpin = hairpinMap.entries.find { rawTick >= it.key && rawTick < it.value.second }

            if (activeHairpin != null) {
                val (startTick, data) = activeHairpin
                val (type, endTick) = data
                val length = endTick - startTick

                if (length > 0) {
                    val progress = (rawTick - startTick).toDouble() / length
                    currentExpression = when (type) {
                        "<" -> (baseExpression + (stepExpressionDelta * progress)).toInt().coerceIn(0, 127)
                        ">" -> (baseExpression - (stepExpressionDelta * progress)).toInt().coerceIn(0, 127)
                        else -> currentExpression
                    }

                    for (pVoice in 1..4) {
                        addControlChange(pVoice, 11, currentExpression, adjustedTick)
                    }
                }
            }

            // D. Mise à jour du Tempo et de la Modulation au timing dynamique
            val pendingTempoTicks = tempoChangeMap.keys.filter { it <= rawTick }.sorted()
            pendingTempoTicks.forEach { tickTk ->
                val newBpm = tempoChangeMap[tickTk] ?: initialBpm
                val tempoAdjustedTick = tickTk + timeOffset
                setTempoMeta(newBpm, tempoAdjustedTick.toInt())
                tempoChangeMap.remove(tickTk)
            }

            val pendingKeyTicks = keyChangeMap.keys.filter { it <= rawTick }.sorted()
            pendingKeyTicks.forEach { keyTk ->
                val targetKey = keyChangeMap[keyTk] ?: initialKey
                currentKey = targetKey
                val keyAdjustedTick = keyTk + timeOffset
                val keyIdx = Transpose.keyToNumber.indexOf(targetKey)
                if (keyIdx != -1) {
                    // The key signature meta (0x59) takes the sharp or flat count as a signed byte
                    // followed by 0 for major.
                    val sf = Transpose.keyToArmature[keyIdx]
                    val keyBytes = byteArrayOf(sf.toByte(), 0x00)
                    addMetaMessage(0x59, keyAdjustedTick.toInt(), 2, keyBytes)
                }
                keyChangeMap.remove(keyTk)
            }

            val pendingTextTicks = textMetaMap.keys.filter { it <= rawTick }.sorted()
            pendingTextTicks.forEach { txtTk ->
                val textAdjustedTick = txtTk + timeOffset
                textMetaMap[txtTk]?.forEach { txt ->
                    addTextMeta(txt, textAdjustedTick, 6) // Marker (0x06)
                }
                textMetaMap.remove(txtTk)
            }

            eventsAtTick.forEach { event ->
                val currentKeyIdx = Transpose.keyToNumber.indexOf(currentKey).let { if (it == -1) 0 else it }
                // Transposition is the index distance between the current key and the initial key.
                // Unknown keys count as index 0.
                val transpositionSemitones = currentKeyIdx - baseKeyIdx

                // E. Placement de la note MIDI (uniquement si c'est une donnée sonore)
                if (event.metaType > 0) {
                    addMetaMessage(event.metaType, adjustedTick.toInt(), event.metaByteSize, event.metaBytes)
                } else if (event.pitch != "") {
                    // La permutation harmonique n'est faite qu'ICI
                    val rawStringToParse = event.pitch
                    // toInt throws on any non-numeric pitch string.
                    val finalTransposedPitch = rawStringToParse.toInt() + transpositionSemitones

                    // On appelle l'ajout native de la classe d'orgue
                    addNote(event.voiceNumber, finalTransposedPitch, baseVelocity, adjustedTick)
                    noteEnds[event.voiceNumber] = adjustedTick + event.duration * 8L
                }
            }
        }

        // The last note of each voice is released at its end (not before the last event, as ticks
        // only go forward), in time order, so the track ends after it.
        val lastEventTick = (pitchesByTick.keys.lastOrNull() ?: 0L) + timeOffset
        noteEnds.mapValues { maxOf(it.value, lastEventTick) }.entries.sortedBy { it.value }.forEach { (voice, endTick) ->
            sequence.addSequence((voice - 1).coerceIn(0, 3), lastPitch[voice], endTick)
        }

        // 4. Resolution des modifications de tempo finales de fin de séquence
        tempoChangeMap.forEach { (tickTk, bpm) ->
            val adjustedTimeForTempo = tickTk + timeOffset
            setTempoMeta(bpm, adjustedTimeForTempo.toInt())
        }
        tempoChangeMap.clear()
        keyChangeMap.toSortedMap().forEach { (keyTk, targetKey) ->
            val keyIdx = Transpose.keyToNumber.indexOf(targetKey)
            if (keyIdx != -1) {
                val sf = Transpose.keyToArmature[keyIdx]
                addMetaMessage(0x59, (keyTk + timeOffset).toInt(), 2, byteArrayOf(sf.toByte(), 0x00))
            }
        }
        keyChangeMap.clear()
        textMetaMap.toSortedMap().forEach { (txtTk, texts) ->
            texts.forEach { txt -> addTextMeta(txt, txtTk + timeOffset, 6) }
        }
        textMetaMap.clear()
        pendingSustainOff.forEach { (offTick, voiceNum) ->
            addControlChange(voiceNum, 64, 0, offTick)
        }
        pendingSustainOff.clear()
    }

    fun getVelocityFromNuance(markerText: String, defaultVelocity: Int = -1): Int {
        // defaultVelocity is ignored; an unknown label always returns -1.
        return Dynamic.fromLabel(markerText)?.velocity ?: -1
    }

    fun addTextMeta(text: String, tickPosition: Long, metaType:Int=1) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The text length is sent as the meta data size, in UTF-8 bytes rather than characters.
        addMetaMessage(metaType, tickPosition.toInt(), bytes.size,bytes)
    }
}
