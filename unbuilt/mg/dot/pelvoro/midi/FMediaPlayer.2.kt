/*
 * Plays a MIDI file through the Java Sound sequencer and synthesizer and keeps a shared screen
 * model in step with playback, counting position in grids of 60 ticks. The constructor loads the
 * file, removes its tempo events and wires the sequencer to the synthesizer; play() then starts
 * either a percussion count-in or playback directly. syncNavigationMonitor parses the model's
 * markers into navigation steps and starts two polling coroutines. One acts on repeats, fines,
 * rit./rall. marks, dynamics and hairpins as the tick position reaches their grid; the other
 * pushes the active grid index to the model. Channel loudness is recomputed in applyVoiceStates
 * from the per-voice levels, the global volume and a dynamic factor that ramp coroutines change
 * over time, and an optional A–B loop is kept by its own polling coroutine and by the end-of-track
 * listener.
 */
package mg.dot.pelvoro.midi

import java.io.File
import javax.sound.midi.MetaMessage
import javax.sound.midi.MidiEvent
import javax.sound.midi.MidiSystem
import javax.sound.midi.Sequence
import javax.sound.midi.Sequencer
import javax.sound.midi.Synthesizer
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.FloatControl
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.provideSettings
import unnamed.SharedScreenModel

/**
 * onFinished is called from the end-of-track listener when no A–B loop is active, and from the
 * navigation monitor on the Main dispatcher when an armed fine step is reached before the last
 * stanza.
 */
class FMediaPlayer(
    private val filename: String,
    private val sharedScreenModel: SharedScreenModel,
    private val onFinished: () -> Unit
) {
    /**
     * Stays null if MidiSystem cannot supply a sequencer; every later use goes through ?. so the
     * player then does nothing rather than throwing.
     */
    private var sequencer: Sequencer? = null
    private val prefs = provideSettings()
    /**
     * Obtained at construction and opened in init; its first four channels carry the voices and
     * channel index 9 carries the count-in.
     */
    private var synthetizer: Synthesizer? = MidiSystem.getSynthesizer()

    // Variables pour la boucle AB
    private var pointA: Long = -1L
    /**
     * pointA and pointB are tick positions, -1 meaning unset; pointA is the first tick of its grid
     * and pointB the last tick of its grid.
     */
    private var pointB: Long = -1L
    /**
     * Read by the AB monitor's loop condition, by the end-of-track listener and by play(), so
     * clearing it stops all three from sending the cursor back to A.
     */
    private var isLoopingAB = false

    // Gestion des niveaux par voix (Channel 0 à 3)
    private val voiceLevels = FloatArray(4) { 127f }
    /**
     * Multiplier applied on top of voiceLevels (kept on a 0–127 scale and divided by 127) and the
     * dynamic factor in applyVoiceStates; it changes only through setVolume.
     */
    private var currentGlobalVolume = 0.8f

    private var currentDynamicVelocity: Int = Dynamic.ZERO.velocity  // dynamique courante
    /**
     * Scales every voice in applyVoiceStates; written by seekToGrid, by both ramp coroutines and
     * by stop().
     */
    private var currentDynamicFactor: Float = Dynamic.ZERO.factor

    // Gestion du BPM
    private var targetBpm: Float = sharedScreenModel.currentBpmFlow.value  // BPM actuel
    /**
     * Both values are read from the model's BPM flow once, at construction; targetBpm drives
     * applyBpm, the count-in and the timestamps, while initialBpm is what stop() returns to.
     */
    private var initialBpm: Float = sharedScreenModel.currentBpmFlow.value  // BPM initial

    /**
     * The SupervisorJob keeps a failing child from cancelling its siblings; release() cancels the
     * whole scope.
     */
    private val playerScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * One parsed action tied to gridIndex. The val fields describe the action; alreadyDone and
     * finActive are playback state, alreadyDone stopping a repeat while the tick stays on that
     * grid and finActive being set once a jump has passed the fine. As a data class, == compares
     * every property, so two separate steps with identical fields count as equal.
     */
    private data class NavigationStep(
        val marker: String,
        val gridIndex: Int,
        val targetGrid: Int = 0,                   // ← valeur par défaut si absent
        val isHold: Boolean = false,
        var alreadyDone: Boolean = false,
        var beatInDC: Int = 1,
        // ── Dynamique ──
        val dynamic: Dynamic? = null,
        // ── HairPin ──
        val hairPin: Char? = null,          // '<' ou '>'
        val hairPinEndGrid: Int = -1,       // grille de fin du crescendo/diminuendo
        val hairPinFromFactor: Float = 1f, // facteur au début
        val hairPinToFactor: Float = 1f,   // facteur à la fin
        // ── Farany ──
        val isFin:      Boolean = false,  // ← c'est un marqueur Farany
        var finActive:  Boolean = false,  // ← autorisé à s'exécuter ?
        // tempo rall. rit.
        val isTempoChange: Boolean = false,
        val tempoType: String = "",  // "rit" ou "rall"
        val endGridForTempo: Int = -1,  // fin du ralentissement (grille de la nouvelle mesure)
        val targetTempoMultiplier: Float = 0.6f,
        val newBpm : Float? = null,
        val template: String = "",

    )

    /**
     * Rebuilt by prepareNavigation and read by the monitor and seekToGrid; the monitor's lookups
     * and setTempo's rebuild both lock on this list.
     */
    private val navigationSteps = mutableListOf<NavigationStep>()
    /**
     * Set by syncNavigationMonitor; setTempo and stop reach the model through it only once it is
     * set.
     */
    private var boundModel: SharedScreenModel? = null
    private var abJob: Job? = null
    /**
     * Each start function cancels its previous job before launching a new one, so at most one job
     * of each kind runs.
     */
    private var navigationJob: Job? = null
    /**
     * True from the start of a tempo ramp until its last step; the navigation monitor waits while
     * it is set.
     */
    private var isInTempoChange = false
    private var tempoChangeJob: Job? = null
    private var dynamicJob: Job? = null
    private var syncJob: Job? = null
    private var countInJob: Job? = null


    init {
        try {
            // Passing false asks for a sequencer not connected to the default synthesizer, so its
            // output goes only to the receiver wired below.
            sequencer = MidiSystem.getSequencer(false)
        } catch (e: Exception) {
            println("Erreur impossible obtenir  ${e.message}")
        }
        try {
            sequencer?.open()
            synthetizer?.open()

            // Pointage vers les receveurs
            sequencer?.transmitter?.receiver = synthetizer?.receiver
        }catch (e: Exception){
            e.printStackTrace()
        }

        val file = File(filename)
        if (file.exists() && file.length() > 0) {
            // This call is outside the try blocks, so a file that cannot be parsed as MIDI makes
            // the constructor throw.
            val mySequence = MidiSystem.getSequence(file)
            // Set Tempo events are removed before the sequence is assigned, so the sequencer
            // cannot override tempoInBPM at those events during playback.
            stripTempoEvents(mySequence)
            sequencer?.sequence = mySequence

            // Tempo events are stripped before the sequence is assigned to the sequencer, then
            // tempoFactor is reset so any earlier scaling does not linger.
            sequencer?.tempoFactor = 1.0f

            // Saved levels are loaded before applyVoiceStates so the first channel volumes already
            // reflect them; instruments are set last.
            loadVoiceVolumes()
            applyVoiceStates()
            loadSavedInstrumentsToPlayer(this)

            // Écouteur de fin de morceau
            sequencer?.addMetaEventListener { meta ->
                if (meta.type == 0x2F) { // Fin de piste
                    // Meta type 0x2F is End of Track. With a loop active, the cursor goes back to
                    // A and playback restarts if the sequencer stopped; otherwise the piece is
                    // reported finished.
                    if (isLoopingAB) {
                        // This converts ticks with the same fixed 60 ticks per grid that
                        // seekToGrid multiplies by.
                        val ticksInGrid = 60.0
                        // Example: pointA = 300 gives grid 300 / 60 = 5.
                        val gridA = (pointA / ticksInGrid).toInt()
                        seekToGrid(gridA)
                        if (sequencer?.isRunning == false) sequencer?.start()
                    } else {
                        onFinished()
                    }
                }
            }
        } else {
            // A missing or empty file is created empty, no sequence is loaded and no end-of-track
            // listener is registered.
            File(filename).createNewFile()
        }
    }

    /**
     * Set Tempo meta events are collected first and removed afterwards, because removing inside
     * the indexed loop would shift the remaining indices.
     */
    private fun stripTempoEvents(sequence: Sequence) {
        sequence.tracks.forEach { track ->
            val eventsToRemove = mutableListOf<MidiEvent>()
            for (i in 0 until track.size()) {
                val event = track[i]
                val message = event.message
                // Type 81 = Set Tempo
                if (message is MetaMessage && message.type == 0x51) {
                    eventsToRemove.add(event)
                }
            }
            eventsToRemove.forEach { track.remove(it) }
        }
    }


    /**
     * tempoFactor is held at 1 so tempoInBPM alone sets the speed; used after every seek and
     * before playback starts.
     */
    private fun applyBpm() {
        sequencer?.tempoInBPM = targetBpm   // ← base musicale
        sequencer?.tempoFactor = 1.0f       // ← jamais modifié
    }

    /**
     * Same as applyBpm but with a BPM given by the caller; the jump code calls it with the model's
     * current BPM.
     */
    private fun forceTempo(bpm: Double) {
        sequencer?.tempoInBPM = bpm.toFloat()
        sequencer?.tempoFactor = 1.0f
    }

    /**
     * Only alreadyDone is cleared; finActive keeps whatever the last jump armed.
     */
    private fun resetNavigationFlags() {
        navigationSteps.forEach { step ->
            step.alreadyDone = false  // ← Réinitialiser tous les flags
        }
    }

    /**
     * A grid is 60 ticks, so grid 12 seeks to tick 720. The tempo is then reset, and the dynamic
     * factor is taken at once from the last dynamic step at or before the grid (Dynamic.ZERO's
     * factor if none); hairpin steps are not considered here.
     */
    fun seekToGrid(gridIndex: Int) {
        val ticksPerGrid = 60.0  // À ajuster si besoin
        val targetTick = (gridIndex * ticksPerGrid).toLong()

        sequencer?.tickPosition = targetTick
        applyBpm()

        val lastDynamicStep = navigationSteps
            .filter { it.dynamic != null && it.gridIndex <= gridIndex }
            .maxByOrNull { it.gridIndex }

        currentDynamicFactor = lastDynamicStep?.dynamic?.factor ?: Dynamic.ZERO.factor
        applyVoiceStates()

        // The index passes through -1 before taking the target grid, so the model receives a
        // change even when the grid is unchanged.
        sharedScreenModel.updateActiveIndexByIndex(-1)
        sharedScreenModel.updateActiveIndexByIndex(gridIndex)
    }

    /**
     * Returns the entry whose factor is nearest; minByOrNull keeps the first of equally near
     * entries, and the ZERO fallback applies only if there are no entries.
     */
    fun factorToDynamic(factor: Float): Dynamic {
        return Dynamic.entries.minByOrNull {
            abs(it.factor - factor)
        } ?: Dynamic.ZERO
    }

    /**
     * The factor is first snapped to the nearest Dynamic, then moved one entry in declaration
     * order, forward for '<' and backward otherwise; past either end it falls back to FFF or PPP.
     */
    fun nextDynamic(currentFactor: Float, symbol: Char): Float {
        val current = factorToDynamic(currentFactor)
        val index = Dynamic.entries.indexOf(current)
        return if (symbol == '<') {
            // Crescendo → prochaine dynamique vers le haut
            Dynamic.entries.getOrElse(index + 1) { Dynamic.FFF }.factor
        } else {
            // Diminuendo → prochaine dynamique vers le bas
            Dynamic.entries.getOrElse(index - 1) { Dynamic.PPP }.factor
        }
    }

    /**
     * The ramp updates roughly every 20 ms. For example, 1000 ms gives 50 steps of 20 ms. A
     * duration under 20 ms still gives 1 step, which goes straight to toFactor.
     */
    private fun applyCrescendo(fromFactor: Float, toFactor: Float, durationMs: Long) {
        // Cancelling the previous ramp leaves only one coroutine writing currentDynamicFactor.
        dynamicJob?.cancel()
        dynamicJob = playerScope.launch {
            val steps = (durationMs / 20).toInt().coerceAtLeast(1)
            val stepDelay = durationMs / steps
            currentDynamicFactor = fromFactor
            for (i in 1..steps) {
                // Linear interpolation: from 0.5 to 1.0 in 5 steps gives 0.6, 0.7, 0.8, 0.9, 1.0.
                currentDynamicFactor = fromFactor + (toFactor - fromFactor) * (i.toFloat() / steps)
                applyVoiceStates()
                delay(stepDelay)
            }
            // Set again after the loop so the factor ends exactly on toFactor.
            currentDynamicFactor = toFactor
            applyVoiceStates()
        }
    }

    private fun applyTempoChange(
        startBpm: Float,
        endBpm: Float,
        durationMs: Long,
        tempoType: String
    ) {
        // The flag is raised before the launch so the monitor pauses from this call on, not only
        // once the coroutine is scheduled.
        tempoChangeJob?.cancel()
        isInTempoChange = true

        tempoChangeJob = playerScope.launch {
            // 800 ms gives 40 steps of 20 ms.
            val steps = (durationMs / 20).toInt().coerceAtLeast(1)
            val stepDelay = durationMs / steps

            for (i in 1..steps) {
                val progress = i.toFloat() / steps
                // Smoothstep easing: progress 0.25 gives 0.15625 and 0.5 gives 0.5, so the change
                // starts and ends slowly.
                val smoothProgress = progress * progress * (3 - 2 * progress)
                val newBpm = startBpm + (endBpm - startBpm) * smoothProgress
                sequencer?.tempoInBPM = newBpm.toFloat()
                sequencer?.tempoFactor = 1.0f

                delay(stepDelay)
            }

            // Cleared only when every step has run.
            isInTempoChange = false
        }
    }

    /**
     * Starts an 800 ms ramp from the sequencer's current tempo back to targetBpm, and only when
     * the two differ.
     */
    private fun resetTempoToNormal() {
        if (sequencer?.tempoInBPM != targetBpm) {
            applyTempoChange(
                startBpm = sequencer?.tempoInBPM ?: targetBpm,
                endBpm = targetBpm,
                durationMs = 800,
                "Retour tempo"
            )
        }
    }

    /**
     * Walks the model's markers in list order, so lastSegnoGrid and lastDynamicFactor carry from
     * one entry to the next: a segno must come earlier in the list than the repeat that jumps to
     * it, and each hairpin starts from the factor left by the previous dynamic or hairpin.
     */
    private fun prepareNavigation(sharedScreenModel: SharedScreenModel) {
        val metadataList = sharedScreenModel.fullMarkers
        navigationSteps.clear()
        var lastSegnoGrid = 0
        var lastDynamicFactor = Dynamic.ZERO.factor

        val ritRegex  = Regex("rit\\.?|ritard\\.?|ritenuto\\.?|ritardando", RegexOption.IGNORE_CASE)
        val rallRegex = Regex("rall\\.?|rallent\\.?|rallentando", RegexOption.IGNORE_CASE)
        // Anchored at the start of the token: "♩ = 96" or "P:96" gives 96.
        val tempoRegex = Regex("^(?:♩|P)\\s*[:=]\\s*(\\d+)", RegexOption.IGNORE_CASE)

        for (m in metadataList) {
            // An entry without a grid index is treated as grid 0.
            val currentGrid = m.gridIndex ?: 0
            val markers     = m.marker
            val last_grid   = sharedScreenModel.totalGridCount
            val hairPins    = sharedScreenModel.hairPins

            val dsRegex = Regex("D\\.?S\\.?")
            val dcRegex = Regex("D\\.?C\\.?")
            val dsGroupRegex = Regex("D\\.?S\\.?_GROUP_PART")
            val dcGroupRegex = Regex("D\\.?C\\.?_GROUP_PART")
            val finRegex    = Regex("\\b(fine|fin|farany|end)\\b", RegexOption.IGNORE_CASE)

            var k = 0
            while (k < markers.size) {
                val mTrim     = markers[k].trim()
                // Empty when this is the last token, so the fine test below can only match the
                // current token.
                val nextTrim  = markers.getOrNull(k + 1)?.trim() ?: ""

                val isDS   = dsRegex.containsMatchIn(mTrim)
                val isDC   = dcRegex.containsMatchIn(mTrim)
                // The fine word may be in this token or the next one, so the tokens "D.C." and
                // "Fine" together count as a D.C. al Fine.
                val isFine = finRegex.containsMatchIn(mTrim) || finRegex.containsMatchIn(nextTrim)

                val isDCFine = isDC && isFine
                val isDSFine = isDS && isFine

                // A tempo token adds its own step and then still goes through the checks below.
                val tempoMatch = tempoRegex.find(mTrim)
                if (tempoMatch != null) {
                    val bpm = tempoMatch.groupValues[1].toFloatOrNull()
                    if (bpm != null) {
                        navigationSteps.add(
                            NavigationStep(
                                marker    = mTrim,
                                gridIndex = currentGrid,
                                newBpm    = bpm
                            )
                        )
                        println("Changement de BPM mémorisé à la grille $currentGrid -> $bpm BPM")
                    }
                }

                // The combined step jumps to the last segno, or carries target 0 when none was
                // seen; its marker is both tokens joined, and k += 2 consumes the next token in
                // either case.
                if (isDCFine || isDSFine) {
                    val targetGrid       = if (lastSegnoGrid > 0) lastSegnoGrid else 0
                    val fullMarker       = "$mTrim$nextTrim"

                    navigationSteps.add(
                        NavigationStep(
                            marker    = fullMarker,
                            gridIndex = currentGrid,
                            targetGrid = targetGrid
                        )
                    )
                    println("Lien $fullMarker créé : Saut à $currentGrid vers Segno $targetGrid")

                    k += 2  // ← Sauter le token suivant aussi
                    continue
                }

                when {
                    // The branches below are tried in order and only the first match runs; a "$"
                    // token only records the segno grid and adds no step.
                    markers[k].contains("$") -> {
                        lastSegnoGrid = currentGrid
                        println("Cible (\$) mémorisée au $lastSegnoGrid")
                    }
                    // A hold step counts 2 when the entry's note contains '•' and 1 otherwise, and
                    // keeps the entry's template.
                    markers[k].contains("\uD834\uDD10") -> {
                        val beatInDC = if (m.note.contains('•')) 2 else 1
                        navigationSteps.add(
                            NavigationStep(
                                marker    = markers[k],
                                gridIndex = currentGrid,
                                isHold    = true,
                                beatInDC  = beatInDC,
                                template  = m.template  // ← copier le template
                            )
                        )
                        println("Point d'orgue (\uD834\uDD10) mémorisée au grille n° ${m.gridIndex}")
                    }
                    // A rit. ends at the entry's lastCallerMarker, or at the last grid when that
                    // is 0; in the monitor, reaching it only returns the tempo toward targetBpm.
                    ritRegex.containsMatchIn(markers[k]) -> {
                        val endGrid = if (m.lastCallerMarker == 0) last_grid else m.lastCallerMarker
                        navigationSteps.add(
                            NavigationStep(
                                marker              = markers[k],
                                gridIndex           = currentGrid,
                                isTempoChange       = true,
                                tempoType           = "rit",
                                endGridForTempo     = endGrid,
                                targetTempoMultiplier = 0.55f
                            )
                        )
                        println("Ritardando mémorisé à grille $currentGrid jusqu'à $endGrid")
                    }
                    rallRegex.containsMatchIn(markers[k]) -> {
                        val endGrid = last_grid
                        navigationSteps.add(
                            NavigationStep(
                                marker              = markers[k],
                                gridIndex           = currentGrid,
                                isTempoChange       = true,
                                tempoType           = "rall",
                                endGridForTempo     = endGrid,
                                targetTempoMultiplier = 0.50f
                            )
                        )
                        println("Rallentando mémorisé à grille $currentGrid jusqu'à $endGrid")
                    }
                    // matches requires the whole trimmed token to be a D.S. form, whereas the
                    // combined check above only needs it to contain one.
                    dsRegex.matches(mTrim) -> {
                        val targetGrid = if (lastSegnoGrid > 0) lastSegnoGrid else 0
                        navigationSteps.add(
                            NavigationStep(
                                marker = markers[k],
                                gridIndex  = currentGrid,
                                targetGrid = targetGrid
                            )
                        )
                        println("Lien DS créé : Saut immédiat à ${m.gridIndex} vers Segno $targetGrid")
                    }
                    // Both branches of idx give currentGrid; the step keeps the default targetGrid
                    // of 0.
                    dcRegex.matches(mTrim) -> {
                        println("dernier grille $last_grid")
                        val idx = if (last_grid - currentGrid <= 0) currentGrid else currentGrid
                        navigationSteps.add(
                            NavigationStep(
                                marker     = markers[k],
                                gridIndex  = idx,
                            )
                        )
                        println("Lien DC créé : ${markers[k]} à $idx vers le début")
                    }

                    finRegex.containsMatchIn(mTrim) -> {
                        // True when any later entry, by grid index, has a D.C. or D.S. token; such
                        // a fine is added unarmed with the last grid as its target, so it acts
                        // only after a jump arms it.
                        val hasDCOrDSAfter = metadataList.any { otherMeta ->
                            val duplicate = otherMeta.gridIndex ?: 0 > currentGrid
                            println("grid=${otherMeta.gridIndex}, current=$currentGrid, after=$duplicate")

                            val foundCDSD = otherMeta.marker.any { marker ->
                                dcRegex.containsMatchIn(marker) || dsRegex.containsMatchIn(marker)
                            }

                            println("after=$duplicate, hasMarker=$foundCDSD, result=${duplicate && foundCDSD}")
                            duplicate && foundCDSD
                        }

                        if (hasDCOrDSAfter) {

                            navigationSteps.add(
                                NavigationStep(
                                    marker = markers[k],
                                    gridIndex = currentGrid,
                                    targetGrid = last_grid,
                                    isFin = true,
                                    finActive = false
                                )
                            )
                            println("Farany mémorisé à la grille $currentGrid")
                        } else {
                            // Stanza values are read while building the steps, so the fine is
                            // active whenever the current stanza is not the last; a later stanza
                            // change needs the steps rebuilt.
                            val currentVerse = sharedScreenModel.stanza.value
                            val totalVerse = sharedScreenModel.nbStanzas.value
                            println("$currentVerse == $totalVerse")
                            navigationSteps.add(
                                NavigationStep(
                                    marker = "${markers[k]}_STZ",
                                    gridIndex = currentGrid,
                                    isFin = true,
                                    finActive = currentVerse != totalVerse
                                )
                            )

                        }

                    }
                    // A lone "=" token is excluded. For the hairpin's starting point, Dynamic.ZERO
                    // counts as factor 1.
                    extractDynamic(markers[k]) != null && markers[k].trim() != "=" -> {
                        val dynamic = extractDynamic(markers[k]) ?: break
                        lastDynamicFactor = if (dynamic == Dynamic.ZERO) 1f else dynamic.factor
                        navigationSteps.add(
                            NavigationStep(
                                marker    = markers[k],
                                gridIndex = currentGrid,
                                dynamic   = dynamic
                            )
                        )
                        println("Dynamique '${dynamic.label}' (vel=${dynamic.velocity}) mémorisée à la grille $currentGrid")
                    }
                    // Tried only after the dynamic branch, so a token equal to a dynamic label
                    // never reaches this branch.
                    mTrim == "<" || mTrim == ">" || mTrim.contains("cres", ignoreCase = true) || mTrim.contains("dim", ignoreCase = true) -> {
                        val symbol = when {
                            mTrim == "<" -> '<'
                            mTrim == ">" -> '>'
                            mTrim.contains("cres", ignoreCase = true) -> '<'
                            mTrim.contains("dim", ignoreCase = true) -> '>'
                            else -> break
                        }
                        // A hairpin needs an entry in hairPins starting at this grid; without one,
                        // break leaves the token loop for this entry.
                        val hairPinData = hairPins.find { it.startGrid == currentGrid } ?: break

                        // 1. Dynamique AVANT step.dynamic ou ZERO
                        val dynBefore = navigationSteps
                            .filter { it.dynamic != null && it.gridIndex <= currentGrid }
                            .maxByOrNull { it.gridIndex }?.dynamic ?: Dynamic.ZERO

                        // 2. Dynamique APRÈS dans le fichier — trier par gridIndex
                        val dynAfter = metadataList
                            .filter { (it.gridIndex ?: 0) >= hairPinData.endGrid }
                            .mapNotNull { meta ->
                                // cherche le label exact parmi les tokens
                                val dynLabel = meta.marker.firstOrNull { token ->
                                    Dynamic.entries.any { it.label == token.trim() }
                                }
                                // dynAfter takes the earliest entry at or after the hairpin's end
                                // grid with a token exactly equal to a label; dynBefore above is
                                // the latest dynamic step already built at or before this grid.
                                val dyn = dynLabel?.let { label ->
                                    Dynamic.entries.find { it.label == label.trim() }
                                }
                                if (dyn != null) Pair(meta.gridIndex ?: 0, dyn) else null
                            }
                            .minByOrNull { it.first }  // ← trier par gridIndex
                            ?.second

                        // 3. Dynamique entre endGrid ET les tokens qui suivent
                        val dynAfterInFile = metadataList
                            .filter { (it.gridIndex ?: 0) >= hairPinData.endGrid }
                            .mapNotNull { meta ->
                                val dyn = meta.marker.firstNotNullOfOrNull { token ->
                                    extractDynamic(token)
                                }
                                // Same search through extractDynamic, so a label followed by "="
                                // also counts.
                                if (dyn != null) Pair(meta.gridIndex ?: 0, dyn) else null
                            }.minByOrNull { it.first }?.second
                        // 4. Calculer factorFrom et factorTo
                        val factorFrom = lastDynamicFactor
                        // The next written dynamic is used only if it moves in the hairpin's
                        // direction; otherwise the target is one entry up or down from factorFrom.
                        // Example: '<' from a factor followed by a softer dynamic takes
                        // nextDynamic instead.
                        val factorTo = when {
                            // Dynamique explicite après, si elle va dans le sens du hairpin
                            dynAfterInFile != null && symbol == '<'
                                    && dynAfterInFile.factor > factorFrom ->
                                dynAfterInFile.factor
                            dynAfterInFile != null && symbol == '>'
                                    && dynAfterInFile.factor < factorFrom ->
                                dynAfterInFile.factor
                            else -> nextDynamic(factorFrom, symbol)
                        }
                        // The next hairpin in the list starts from this target.
                        lastDynamicFactor = factorTo

                        navigationSteps.add(
                            NavigationStep(
                                marker         = mTrim,
                                gridIndex      = currentGrid,
                                hairPin        = symbol,
                                hairPinEndGrid = hairPinData.endGrid,
                                hairPinFromFactor = factorFrom,
                                hairPinToFactor   = factorTo
                            )
                        )
                        println("NavigationStep HairPin '$symbol' : $currentGrid→${hairPinData.endGrid} | $factorFrom)→$factorTo)")
                    }
                }
                k++
            }
        }
    }

    private fun startNavigationMonitor(sharedScreenModel: SharedScreenModel) {
        val lastDataOfDC = sharedScreenModel.dcDone_2
        val lastDataOfDS = sharedScreenModel.dsDone_2

        navigationJob?.cancel()
        navigationJob = playerScope.launch(Dispatchers.Default  ){

            while (true) {

                // Example: tick 725 gives grid 725 / 60 = 12.
                val tick = sequencer?.tickPosition ?: 0L
                val currentGridTick = 60L // 60 ticks par grille
                val currentGrid = (tick / currentGridTick).toInt()

                // Chercher une étape de navigation à cette grille
                val step = synchronized(navigationSteps) {
                    // Only the first not-done step at this grid, in list order, is examined in an
                    // iteration.
                    navigationSteps.find {
                        it.gridIndex == currentGrid && !it.alreadyDone
                    }
                }



                step?.let {
                    // Reaching a rit./rall. step only returns the tempo toward targetBpm. The step
                    // is then marked done, so this runs once while playback stays on that grid.
                    if (it.isTempoChange) {
                        // A rit./rall. step only returns the tempo toward targetBpm and is then
                        // marked done.
                        resetTempoToNormal()
                        it.alreadyDone = true
                    }

                }

                // Nothing pending at this grid: poll again after 10 ms.
                if (step == null) {
                    delay(10)
                    continue
                }

                // attendre la fin d'un changement de tempo en cours
                if (isInTempoChange) {
                    // While a tempo ramp runs, no other step at this grid is handled.
                    delay(10)
                    continue
                }
                val currentVerse = sharedScreenModel.stanza.value
                val totalVerse   = sharedScreenModel.nbStanzas.value

                // A Fine kept for after the D.C./D.S. acts only once a jump has armed it.
                if (step.isFin && step.finActive) {
                    // On the last stanza the armed fine is marked done and skipped; on any other
                    // stanza onFinished runs on Main and the loop goes on with this step.
                    if (currentVerse == totalVerse) {
                        step.alreadyDone = true
                        continue  // ← sauter le Farany
                    }
                    withContext(Dispatchers.Main) {
                        onFinished()
                    }
                }

// GRAND BLOC HAIRPIN
                if (step.hairPin != null && !step.alreadyDone) {
                    // Marked done first so the ramp starts once even though the loop keeps polling
                    // this grid.
                    step.alreadyDone = true

                    val startGrid = currentGrid
                    val endGrid = step.hairPinEndGrid

                    // Ticks ajustés au BPM courant
                    val ticksPerBeat = sequencer?.sequence?.resolution?.toDouble() ?: 60.0
                    // Grid distance becomes milliseconds at targetBpm. Example: resolution 480,
                    // 120 BPM, grids 10→18 give 8 × 60 × 60000 / (120 × 480) = 500 ms, a 25-step
                    // ramp.
                    val msStart = (startGrid * 60.0 * 60000.0) / (targetBpm * ticksPerBeat)
                    val msEnd   = (endGrid   * 60.0 * 60000.0) / (targetBpm * ticksPerBeat)

                    println("StartGrid=$startGrid EndGrid=$endGrid DiffGrilles=${endGrid - startGrid}")

                    applyCrescendo(
                        fromFactor = step.hairPinFromFactor,
                        toFactor   = step.hairPinToFactor,
                        durationMs = (msEnd - msStart).toLong()
                    )
                }

                // Chercher un lien DS/DC (celui qui a targetGrid != 0)
                val jumpStep = synchronized(navigationSteps) {
                    // Steps with targetGrid 0 are never chosen here, and a fine qualifies only
                    // after it has been armed.
                    navigationSteps.find {
                        it.gridIndex == currentGrid && !it.alreadyDone && it.targetGrid > 0 && (!it.isFin || it.finActive)
                    }
                }

                // Both steps sit on the current grid, so this holds when the jump's target is the
                // current grid; the loop then polls again without jumping.
                if (step.gridIndex == jumpStep?.targetGrid) {
                    delay(10)
                    continue
                }

                if (jumpStep != null) {
                    // Done is set before the jump so landing elsewhere cannot fire it again before
                    // the flags below are decided.
                    jumpStep.alreadyDone = true
                    // Fine marks before the jump's grid are armed, so the next pass through them ends the piece.
                    navigationSteps.filter { it.isFin && jumpStep.gridIndex > it.gridIndex }.forEach { it.finActive = true }
                    // A 60 ms pause precedes the jump to the target grid.
                    delay(60L)

                    // The seek runs on Main; seekToGrid applies targetBpm after forceTempo, so
                    // playback continues at targetBpm.
                    withContext(Dispatchers.Main) {
                        try {
                            forceTempo(sharedScreenModel.currentBpmFlow.value.toDouble())  // ← remet le BPM de départ
                            seekToGrid(jumpStep.targetGrid)
                            sharedScreenModel.updateActiveIndexByIndex(-1)
                            sharedScreenModel.updateActiveIndexByIndex(jumpStep.targetGrid)
                            // For repeat markers the model is told whether this step is itself the
                            // jump step (true) or not (false), and alreadyDone is set so the jump
                            // can fire again or stays spent; other markers clear the repeat sync
                            // state.
                            jumpStep.marker.let { marker ->
                                val currentVerse = sharedScreenModel.stanza.value
                                val totalVerse = sharedScreenModel.nbStanzas.value

                                if (marker.contains("GROUP_PART")) {
                                    if ((marker.contains("D.S._GROUP_PART") || marker.contains("D.C._GROUP_PART")) && step == jumpStep) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                                    } else if ((marker.contains("D.S._GROUP_PART") || marker.contains("D.C._GROUP_PART")) && step != jumpStep) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, false)
                                    } else if (marker.contains("D.S. Fine")) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                                        jumpStep.alreadyDone =
                                            false // l'action de ce marqueur n'est pas à restreindre
                                    }
                                } else {
                                    sharedScreenModel.updateRepeatSyncState(false)
                                }

                                if (!marker.contains("GROUP_PART")) {
                                    if (marker.contains("D.S.") && step == jumpStep) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                                        jumpStep.alreadyDone = false
                                    } else if (marker.contains("D.S.") && step != jumpStep) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, false)
                                        jumpStep.alreadyDone = true
                                    } else if (marker.contains("D.S. Fine")) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                                        jumpStep.alreadyDone = false // l'action de ce marqueur n'est pas à restreindre
                                    }

                                    if (marker.contains("D.C.") && step == jumpStep) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                                        jumpStep.alreadyDone = false
                                    } else if (marker.contains("D.C.") && step != jumpStep) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, false)
                                        jumpStep.alreadyDone = true
                                    } else if (marker.contains("D.C. Fine")) {
                                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                                        jumpStep.alreadyDone = false // l'action de ce marqueur n'est pas à restreindre
                                    } else if (!(marker.contains("D.S.") || marker.contains("D.C.")) && !jumpStep.alreadyDone) {
                                        sharedScreenModel.updateRepeatSyncState(false)
                                    }
                                }
                            }

                        } catch (ex: CancellationException) {
                            ex.printStackTrace()
                            println("toto 0.7928323473984746")
                        }
                    }
                }

                // The same rule is applied again from the current step's own marker when it
                // contains "D.C.".
                if (jumpStep != null) {
                    if (step.marker.contains("D.C.") && step == jumpStep) {
                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                        jumpStep.alreadyDone = false
                    } else if (step.marker.contains("D.C.") && step != jumpStep) {
                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, false)
                        jumpStep.alreadyDone = true
                    } else if (step.marker.contains("D.C. Fine")) {
                        sharedScreenModel.updateDsAndDcCall(jumpStep.gridIndex, true)
                        jumpStep.alreadyDone = false // l'action de ce marqueur n'est pas à restreindre
                    }
                }

                // A dynamic step moves the factor over a 300 ms ramp, once per pass.
                if (step.dynamic != null && !step.alreadyDone) {
                    step.alreadyDone = true
                    applyDynamic(step.dynamic)

                }

                delay(10)
            }

        }
    }

    private fun startSyncLoop(sharedScreenModel: SharedScreenModel) {
        syncJob?.cancel()
        syncJob = playerScope.launch(Dispatchers.Default) {
            // Pushes the grid index only while the sequencer runs; example: tick 1250 gives index
            // 20.
            while (isActive) {
                val currentSeq = sequencer
                if (currentSeq != null && currentSeq.isRunning) {
                    // Constante musicale : 60 ticks par grille
                    val currentGridStep = 60L
                    val ticks = currentSeq.tickPosition
                    val activeIndex = (ticks / currentGridStep).toInt()

                    // TUO suit vos calculs
                    sharedScreenModel.updateActiveIndexByIndex(activeIndex)
                }
                delay(20) // 50 rafraichissement par sec, reactif et pas fou furieux
            }
        }
    }

    fun getAvalaibleInstruments(): List<MidiInstrument> {
        return try {
            // wasOpen records whether the synthesizer was already open, so it is closed afterwards
            // only if it was opened here.
            val synth = MidiSystem.getSynthesizer()
            val wasOpen = synth.isOpen
            if (!wasOpen) synth.open()

            try {
                synth.availableInstruments
                    .map { inst ->
                        MidiInstrument("🎹", inst.patch.program, inst.name.trim())
                    }
                    .sortedBy { it.program }
            } finally {
                if (!wasOpen) synth.close()
            }
        } catch (e: Exception) {
            // Any exception while listing gives these two fixed entries instead.
            listOf(
                MidiInstrument("🎹", 0,  "Acoustic Grand Piano"),
                MidiInstrument("🎹", 19, "Church Organ"),
            )
        }
    }

    private fun getCountInBeats(measureStr: String): Int {
        // "6/8" gives 6; an empty or non-numeric numerator gives 4.
        val numerator = measureStr.substringBefore('/').trim()
        return numerator.toIntOrNull() ?: 4
    }

    fun play() {
        // Nothing happens unless the sequencer is open.
        if (sequencer?.isOpen == true) {
            var currentTick = sequencer?.tickPosition ?: 0L

            // 1. SAUT AVANT TOUT CALCUL
            if (isLoopingAB && pointA != -1L) {
                // A tick outside [pointA, pointB) sends the cursor to A's grid before the count-in
                // decision; the tick is reread after the seek.
                if (currentTick < pointA || currentTick >= pointB) {
                    val ticksInGrid = 60.0
                    val gridA = (pointA / ticksInGrid).toInt()
                    seekToGrid(gridA)
                    currentTick = sequencer?.tickPosition ?: pointA
                }
            }

            // 2. RESET
            if (currentTick == 0L) {
                // Starting from tick 0 clears every done flag so repeats and dynamics fire again
                // from the top.
                resetNavigationFlags()
            }

            // 3. COUNTIN
            val isCountInActivated = prefs.getBoolean("isCountIn", true)
            // The count-in is on unless the preference says otherwise, and plays only from the top
            // of the piece or from loop point A.
            val isStartOfTrack = currentTick == 0L
            val isStartOfLoop = isLoopingAB && currentTick == pointA
            if ((isStartOfTrack || isStartOfLoop) && isCountInActivated) {
                playCountIn()
            } else {
                startMidiPlayback()
            }
        }
    }

    private fun playCountIn() {
        // 1. On récupère les réglages globaux
        val measure = sharedScreenModel.measureInt.value.toInt()
        val silentGrids = sharedScreenModel.silentDurationBefore.value.toInt()

        countInJob?.cancel()
        countInJob = playerScope.launch(Dispatchers.Default) {
            // If either device is closed, neither the count-in nor the playback starts.
            if (sequencer?.isOpen == true && synthetizer?.isOpen == true) {

                // 2. BPM RÉCENT (targetBpm)
                val currentBpm = targetBpm
                // Example: 120 BPM gives 500 ms per beat.
                val beatDuration = (60000L / currentBpm).toLong()

                // Index 9 is MIDI channel 10, the General MIDI percussion channel.
                val channel10 = synthetizer?.channels?.getOrNull(9)
                val closedHiHat = 42
                val volume = 100

                // 3. LOGIQUE ÉLECTRONIQUE (Mappage exact)
                val originalMeasure = sharedScreenModel.measureInt.value.toInt()
                val nbSilentGrids = sharedScreenModel.silentDurationBefore.value.toInt()

                // On force le nombre de temps de préparation selon la mesure
                val battleNumber = when {
                    // 6 gives 3, odd meters above 3 give 3, even meters above 4 give 4, and 2, 3
                    // and 4 stay as they are.
                    originalMeasure == 6 -> 3
                    originalMeasure % 2 != 0 && originalMeasure > 3 -> 3  // Impairs (5, 7, 9, 11, 13, 15)
                    originalMeasure % 2 == 0 && originalMeasure > 4 -> 4 // Pairs (8, 10, 12, 14, 16)
                    else -> originalMeasure                               // les autres restent tels quels
                }

                // Quatre grilles de silence = un bip d'anacrouse
                val anacrouseBeats = nbSilentGrids / 4

                // TOTAL DE BIPS POUR COUVRIR BATTLENUMBER + ANACROUSE
                val totalCountIn = if (anacrouseBeats > 5) anacrouseBeats else battleNumber + anacrouseBeats

                // Four silent grids add one beat; for example 3/4 with 4 silent grids gives 3 + 1
                // = 4 hits, but more than 5 silent beats replace the meter count entirely.
                println("Décompte total : $totalCountIn bips ($battleNumber de préparation + $anacrouseBeats d'anacrouse [$nbSilentGrids / $${4} ]) à ${currentBpm} BPM")

                // POUR LES PAIRS (Battements Lents : 2, 4, 8)
                val isEvenBattle = battleNumber in setOf(2, 4, 8)

                // Even meters play two hits two beats apart, then the silent-grid beats (4 when
                // there are none) with note 38 on the last; 4/4 without silence gives 6 hits.
                if (isEvenBattle) {
                    // 1. DEUX CYCLES LENTS
                    repeat(2) {
                        channel10?.noteOn(closedHiHat, volume)
                        delay(100L)
                        channel10?.noteOff(closedHiHat)
                        delay(((beatDuration * 2) - 100).coerceAtLeast(0L))
                    }

                    // 2. CYCLE ANACROUSE / CYCLE FINAL (4 temps par défaut)
                    // La dernière note est une caisse claire (38)
                    val anacrouseToPlay = if (anacrouseBeats == 0) 4 else anacrouseBeats
                    repeat(anacrouseToPlay) { index ->
                        val soundToPlay =
                            if (index == anacrouseToPlay - 1) 38 else closedHiHat

                        channel10?.noteOn(soundToPlay, volume)
                        delay(100L)
                        channel10?.noteOff(soundToPlay)
                        delay((beatDuration - 100).coerceAtLeast(0L))
                    }
                } else {
                    // --- IMPAIRS & GRANDES MESURES ---
                    repeat(totalCountIn) { index ->
                        val soundToPlay = if (index + 1 == battleNumber) 38 else closedHiHat

                        // In the other meters, the hit whose 1-based number equals battleNumber is
                        // note 38; in 3/4 the third hit.
                        channel10?.noteOn(soundToPlay, volume)
                        delay(100L)
                        channel10?.noteOff(soundToPlay)

                        val remainingDelay = (beatDuration - 100)
                        delay(if (remainingDelay > 0) remainingDelay else 0)
                    }
                }

                // 7. RETOUR UI + LANCEMENT MIDI
                withContext(Dispatchers.Main) {
                    // Playback starts only after the last hit; pause() cancelling this job stops
                    // it from starting.
                    startMidiPlayback()
                }
            }
        }
    }

    private fun startMidiPlayback() {
        // tempoInBPM is reset before start so no ramp value carries into playback.
        if (sequencer?.isOpen == true) {
            applyBpm()
            sequencer?.start()

            println("La sequence vient d etre lancé ${sequencer?.isRunning}")

            // On synchronise l'index visuel sur TUO immédiatement
            val currentIdx = ((sequencer?.tickPosition ?: 0L) / 60L).toInt()
            // The model gets the current grid at once instead of waiting for the next sync-loop
            // tick.
            sharedScreenModel.updateActiveIndexByIndex(currentIdx)
        }
    }

    fun pause() {
        countInJob?.cancel() // COUPE LE METRONOME NET
        sequencer?.stop()
    }

    fun requestSync(sharedScreenModel: SharedScreenModel) {
        // Without a loaded sequence there is nothing to time, so the model is left untouched.
        val currentSeq = sequencer?.sequence ?: return
        syncTuoWithMidi(currentSeq, sharedScreenModel)
    }

    fun syncNavigationMonitor(sharedScreenModel: SharedScreenModel) {
        // Steps are rebuilt before the monitor starts so its first lookup sees the current
        // markers; calling again restarts both coroutines.
        boundModel = sharedScreenModel

        prepareNavigation(sharedScreenModel)
        startNavigationMonitor(sharedScreenModel)
        startSyncLoop(sharedScreenModel) // Le battement de cœur pour TUO démarre ici
    }

    fun syncTuoWithMidi(sequence: Sequence, sharedScreenModel: SharedScreenModel) {
        val timestamps = mutableListOf<Long>()

        // Ticks per quarter note; 60,000,000 / BPM / resolution gives microseconds per tick.
        val resolution = sequence.resolution.toDouble() // TPQ (Ticks Per Quarter)

        // Durée d'un tick en microsecondes
        val beatDurationUs = 60_000_000.0 / targetBpm / resolution

        // Example: 120 BPM, resolution 480 and tickLength 600 give one timestamp every 62,500 µs,
        // at ticks 0, 60, …, 600, 11 values in all.
        val totalTicks = sequence.tickLength

        val step = 60L
        for (tick in 0..totalTicks step step) {
            val tickMicroseconds = (tick.toDouble() * beatDurationUs)
            // Values are generated in ascending order, so the sort keeps the same list.
            timestamps.add(tickMicroseconds.toLong())

        }

        // liste des timestamps triée
        val sortedTimestamps = timestamps.sorted()


        // Envoi vers votre ScreenModel
        sharedScreenModel.updateTimestamps(sortedTimestamps)
    }

    fun stop() {
        countInJob?.cancel()
        // Playback is stopped and rewound to 0 first, then the monitor is cancelled and the steps
        // emptied; syncNavigationMonitor must run again before repeats act.
        sequencer?.stop()
        sequencer?.microsecondPosition = 0
        
        // Arrêter le moniteur de navigation
        navigationJob?.cancel()
        
        // Réinitialiser les flags de navigation
        resetNavigationFlags()
        // … et vider la liste
        navigationSteps.clear()
        targetBpm = initialBpm
        // The tempo, the local target and the model's flow all return to initialBpm.
        sequencer?.tempoInBPM = initialBpm
        boundModel?.setBpmFlow(initialBpm)

        // Clears the loop points, stops the AB monitor and resets the model's loop state.
        clearLoop()
        currentDynamicFactor = Dynamic.ZERO.factor
        // targetBpm and tempoInBPM were just set to the same value, so a ramp starts only if the
        // sequencer reports a different tempo.
        resetTempoToNormal()
    }

    /**
     * Both values convert microseconds to milliseconds, 0 without a sequencer.
     */
    fun getDuration(): Long = (sequencer?.microsecondLength ?: 0L) / 1000

    fun getCurrentPosition(): Long = (sequencer?.microsecondPosition ?: 0L) / 1000

    fun seekTo(position: Long) {
        // Milliseconds become microseconds; unlike seekToGrid, the dynamic factor and the model's
        // active index are not updated.
        sequencer?.microsecondPosition = position * 1000
        applyBpm()
    }

    fun release() {
        // Devices are closed and the scope cancelled, so the player cannot be used afterwards.
        sequencer?.close()
        synthetizer?.close()
        playerScope.cancel()
    }

    fun setVolume(level: Float) {
        try {
            this.currentGlobalVolume = level  // ← stocker le volume global
            applyVoiceStates()
            // Besides channel volume, the gain of every source line on the default mixer that
            // supports MASTER_GAIN is set.
            val mixer = AudioSystem.getMixer(null)
            mixer.sourceLines.forEach { line ->
                if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    val gainControl = line.getControl(FloatControl.Type.MASTER_GAIN)
                            as FloatControl
                    // 20 × log10(level): 0.5 gives about −6 dB, and 0 is raised to 0.0001, −80 dB,
                    // before clamping to the control's range.
                    val db = (Math.log10(level.toDouble().coerceAtLeast(0.0001)) * 20).toFloat()
                    gainControl.value = db.coerceIn(gainControl.minimum, gainControl.maximum)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- LOGIQUE DE BOUCLE AB ---

    fun setPointA(grid: Int) {
        val ticksInGrid = 60.0  // Constante à ajuster selon votre résolution MIDI
        // Example: grid 5 gives tick 300; setting A alone never starts the loop.
        pointA = (grid * ticksInGrid).toLong()

        // Mettre à jour l'UI
        val currentB = sharedScreenModel.loopingState.value.second
        // Only A changes in the model; B keeps its current value.
        sharedScreenModel.updateLoopingState(grid, currentB)
    }

    fun setPointB(grid: Int) {
        // B is the last tick of its grid: grid 7 gives 8 × 60 − 1 = 479, and grid −1 gives −1,
        // raised to 0.
        val ticksInGrid = 60.0  // Constante à ajuster
        // Point B est la fin de la grille
        pointB = ((grid + 1) * ticksInGrid - 1).toLong()

        // Sécurité : B ne peut pas être négatif
        pointB = pointB.coerceAtLeast(0)

        // Mettre à jour l'UI
        val currentA = sharedScreenModel.loopingState.value.first
        // After updating the model, the cursor goes to A's grid as held in the model's loop state.
        sharedScreenModel.updateLoopingState(currentA, grid)

        // Envoyer le curseur au début de A
        seekToGrid(currentA)

        // Activer le mode boucle si A existe déjà
        if (pointB > pointA && pointA != -1L) {
            // The loop starts only when A is set and B lies after it.
            isLoopingAB = true
            startABMonitor()
        }
    }

    fun clearLoop() {
        // All loop state, local and in the model, returns to unset.
        isLoopingAB = false
        abJob?.cancel()
        sharedScreenModel.updateLoopingState(-1, -1)
        pointA = -1
        pointB = -1
    }

    private fun startABMonitor() {
        abJob?.cancel()
        abJob = playerScope.launch {
            // Checks every 50 ms, so playback can run up to about 50 ms past B before returning to
            // A.
            while (isLoopingAB) {
                val currentTick = sequencer?.tickPosition ?: 0L
                if (currentTick >= pointB) {
                    // Converts with the same 60 ticks per grid as setPointA; example: 300 gives
                    // grid 5.
                    val resolution = 60.0
                    // This divides by the same 60 ticks per grid used in setPointA.
                    val gridA = (pointA / resolution).toInt()
                    seekToGrid(gridA)
                    if (sequencer?.isRunning == false) sequencer?.start()
                }
                delay(50) // 50ms de vigilance est un bon compromis CPU/Précision
            }
        }
    }
    /**
     * Returns tick positions, not grid indices, plus whether the loop is active.
     */
    fun getLoopState(): Triple<Long, Long, Boolean> = Triple(pointA, pointB, isLoopingAB)

// --- FIN LOGIQUE AB ---

    // --- LOGIQUE DES VOIX ---

    fun toggleVoice(index: Int) {
        // On ne fait plus le mute ici, on gère juste la persistance
        // Le rafraîchissement se fait dans applyVoiceStates via updateVoiceVolume
        saveVoicesVolumes()
        // The index is not used: only the levels are saved and reapplied.
        applyVoiceStates()
    }

    fun updateVoiceVolume(voiceIndex: Int, newVolume: Float) {
        // Indices outside 0..3 are ignored.
        if (voiceIndex in 0..3) {
            voiceLevels[voiceIndex] = newVolume
            saveVoicesVolumes()
            applyVoiceStates()
        }
    }

    private fun applyVoiceStates() {
        try {
            synthetizer?.channels?.let { channels ->
                for (i in 0..3) {
                    if (i < channels.size) {
                        // CC7 and CC11 both receive the same computed value.
                        val controlChange = 7 // CC7 volume

                        val voiceVolume = (voiceLevels[i] / 127f)
                        val globalVolume = currentGlobalVolume
                        val dynamicFactor = currentDynamicFactor

                        // Example: level 127, global 0.8 and factor 1 give 127 × 1 × 0.8 × 1 =
                        // 101.6, truncated to 101; the result is clamped to 0–127.
                        val finalVolume = (127f * voiceVolume * globalVolume * dynamicFactor)
                            .toInt()
                            .coerceIn(0, 127)

                        channels[i].controlChange(controlChange, finalVolume)
                        channels[i].controlChange(11, finalVolume)  // ← CC11 expression

                        // A zero volume also silences notes that are already sounding.
                        if (finalVolume == 0) {
                            channels[i].controlChange(123, 0)  // ← All Notes Off
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyDynamic(dynamic: Dynamic) {
        val targetFactor = dynamic.factor
        println("applyDynamic → ${dynamic.label} | $currentDynamicFactor → $targetFactor")
        // Every dynamic step moves to its target over the 300 ms default.
        applyDynamicSmooth(targetFactor)
    }

    private fun applyDynamicSmooth(targetFactor: Float, durationMs: Long = 300L) {
        dynamicJob?.cancel()
        dynamicJob = playerScope.launch {
            val startFactor = currentDynamicFactor
            // 30 steps over 300 ms gives 10 ms per step.
            val steps = 30
            val stepDuration = durationMs / steps

            repeat(steps) { i ->
                val progress = (i + 1).toFloat() / steps
                // Interpolation cubique — plus naturelle que linéaire
                val interpolated = progress * progress * (3 - 2 * progress)
                // The ramp starts from whatever factor is current, even mid-ramp, since the
                // previous job was cancelled.
                currentDynamicFactor = startFactor + (targetFactor - startFactor) * interpolated
                applyVoiceStates()
                delay(stepDuration)
            }
            currentDynamicFactor = targetFactor
            applyVoiceStates()
        }
    }

    /**
     * Trailing "=" and spaces are removed before the exact label lookup; a label followed by " ="
     * still matches, anything else gives null.
     */
    private fun extractDynamic(marker: String): Dynamic? =
        marker.trim()
            .removeSuffix("=")
            .trim()
            .let { clean -> Dynamic.entries.find { it.label == clean } }

    /**
     * A copy of the levels, so callers cannot change voiceLevels through it.
     */
    fun getVoiceVolumes(): List<Float> = voiceLevels.toList()

    fun changeInstru(noInstru: Int) {
        // On change le programme des 4 voix
        synthetizer?.channels?.let { channels ->
            for (i in 0 until 4) {
                // The same program goes to channels 0 to 3.
                channels[i].programChange(noInstru)
            }
        }
    }

    // --- LOGIQUE TEMPO ---

    fun getCurrentBPM(): Float {
        // Returns the target, not the sequencer's live tempo during a ramp.
        return targetBpm
    }


    /**
     * Définit le tempo du morceau
     * @param bpm Valeur en BPM (ex: 120f pour 120 BPM)
     */
    fun setTempo(bpm: Float) {
        // Setting initialBpm too makes stop() return to this tempo.
        targetBpm = bpm
        initialBpm = bpm
        sequencer?.tempoInBPM = bpm
        // Only with a bound model are the timestamps and flow updated and the steps rebuilt.
        boundModel?.let { model ->

            // Resynchroniser les timestamps TUO avec le nouveau tempo
                sequencer?.sequence?.let { seq ->
                    syncTuoWithMidi(seq, model)
                }
            model.setBpmFlow(bpm)
            // The rebuild creates new steps, so every done flag and armed fine starts over.
            synchronized(navigationSteps) { prepareNavigation(model) }
            }
        println("Tempo réglé à : $bpm BPM")
    }


    // --- SAUVEGARDE DES PREFERENCES (Persistance) ---

    fun saveVoiceInstrument(program: Int) {
        // One stored program serves all four voices.
        prefs.putInt("voice_instrument", program)
    }

    fun getVoiceInstrument(): Int =
        prefs.getInt("voice_instrument", defaultValue = 0)

    /**
     * Reads the single saved program and applies it to the voices of the given player.
     */
    fun loadSavedInstrumentsToPlayer(mediaPlayer: FMediaPlayer) {
        for (i in 0 until 4) {
            val savedInstrNumber = getVoiceInstrument()
            mediaPlayer.changeInstru(savedInstrNumber)
        }

    }


    private fun saveVoicesVolumes() {
        // Stored as four comma-separated floats, for example "127.0,127.0,127.0,127.0".
        val data = voiceLevels.joinToString(",")
        prefs.putString("voices_volumes", data)
    }

    private fun loadVoiceVolumes() {
        val data = prefs.getString("voices_volumes", "127,127,127,127")
        val values = data.split(",")
        // Anything other than exactly four values keeps the current levels; an unparsable value
        // becomes 127.
        if (values.size == 4) {
            values.forEachIndexed { index, value ->
                voiceLevels[index] = value.toFloatOrNull() ?: 127f
            }
        }
    }
}
