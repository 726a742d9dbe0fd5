package mg.dot.pelvoro.midi

import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import mg.dot.pelvoro.solfa.TimeUnitObject
import unnamed.SharedScreenModel

/**
 * Collecteur qui observe la position de l'index actuel (currentIndex) et 
 * déclenche les actions de navigation (sauts, tempo, dynamiques) liées à la case atteinte.
 *
 * @param sharedScreenModel Modèle d'écran contenant les informations actuelles du morceau
 * @param player Lecteur MIDI qui exécute les effets sonores
 */
internal class NavigationMonitorCollector(
    private val sharedScreenModel: SharedScreenModel, 
    private val player: FMediaPlayer
) : FlowCollector<Int> {
    
    /**
     * Méthode appelée automatiquement à chaque fois que la position dans la partition change.
     * C'est ici que se prennent les décisions de saut ou de modification de la musique.
     */
    override suspend fun emit(currentIndex: Int) {
        if (currentIndex < 0) return
        
        // Each grid index counts as 60 ticks, e.g. index 5 gives tick 300.
        val tick = currentIndex * 60L
        
        // Récupération des informations textuelles (paroles/solfa) correspondant à la position actuelle
        val tuoList = sharedScreenModel.tuoList.value as List<*>
        // A first entry with an empty template is dropped only when another entry follows, so
        // index 0 then maps to the second entry.
        val validTuos = if (tuoList.size > 1 && (tuoList.first() as TimeUnitObject).pTemplate.template.length == 0) {
            tuoList.drop(1)
        } else {
            tuoList
        }
        
        // Returns null when the index is past the end of the list, which leaves the lyrics empty.
        val currentTuo = validTuos.getOrNull(currentIndex) as TimeUnitObject?
        val currentStanza = (sharedScreenModel.stanza.value as Number).toInt().coerceAtLeast(1)
        
        // Extraction et concaténation des syllabes pour l'affichage
        val lyrics = currentTuo?.getSingleSyllable(currentStanza)?.joinToString(" ") ?: ""

        val sequencer = player.sequencer

        // Navigation only runs while the sequencer plays; a stopped sequencer gets no tempo
        // correction and no jumps.
        if (sequencer == null || !sequencer.isRunning) return
        
        // Maintenance de la cohérence du tempo : si l'écart est trop grand, le remettre de force
        if (abs(sequencer.tempoInBPM - player.targetBpm) > 0.1) {
            player.forceTempo(player.targetBpm)
        }
        
        if (currentIndex < 0) return
        
        // Recherche de toutes les étapes de navigation (reprises, sauts, etc.) liées à la case actuelle
        val currentSteps = player.navigationSteps
            .filter { it.gridIndex == currentIndex && !it.alreadyDone }
            .sortedWith(NavigationStepComparator())

        // Exécution de chaque action de navigation dans l'ordre de tri
        for (step in currentSteps) {
            
            
            // S'assurer que la vitesse de lecture correspond bien au tempo souhaité
            if (abs(player.sequencer!!.tempoInBPM - player.targetBpm) > 0.1 && 
                !player.isInTempoChange
            ) {
                player.forceTempo(player.targetBpm)
            }

            // --- LOGIQUE POUR LES CHANGEMENTS DE TEMPO IMMÉDIATS ---
            if (step.newBpm != null) {
                println("Exécution changement de tempo : ${step.newBpm} BPM à la grille $currentIndex")
                player.targetBpm = step.newBpm
                player.forceTempo(player.targetBpm)
                sharedScreenModel.setBpmFlow(step.newBpm)
                continue //passer à l'étape suivante
            } 
            
            // --- LOGIQUE POUR L'INDICATION 'FIN' (Fin du morceau) ---
            if (step.isFin) {
                // An inactive Fin is skipped without being marked done, so it is checked again
                // each time this index is reached until a jump reactivates it.
                if (step.finActive) {
                    step.alreadyDone = true
                    player.sequencer?.stop()
                    player.sequencer?.tempoFactor = 1f
                    // Controller 64 releases the sustain pedal and 123 turns all notes off, so no
                    // note keeps sounding after the stop.
                    player.synthetizer?.channels?.forEach { channel ->
                        channel?.controlChange(64, 0)
                        channel?.controlChange(123, 0)
                    }
                    player.onFinished.invoke()
                }
                continue
            }

            // --- LOGIQUE POUR LES NOTES DE MAINTIEN ('Hold') ---
            if (step.isHold) {
                val currentBpm = player.sequencer?.tempoInBPM ?: player.targetBpm
                // At 120 BPM a beat lasts 500 ms, so the hold lasts 500 ms when beatInDC is 2 and
                // 1000 ms otherwise.
                val beatMs = (60_000 / currentBpm).toLong()
                // Un temps si beatInDC vaut 2, sinon deux temps
                val holdDuration = if (step.beatInDC == 2) beatMs / 1 else beatMs * 2
                
                // Délai avant le maintien lorsque le modèle contient plusieurs 'D'
                val qIndex = step.template.count { it == 'D' }
                if (qIndex > 1) {
                    // With three 'D' in the template at 120 BPM, the wait before the hold is 500 /
                    // 3 = 166 ms.
                    val firstPartDelay = beatMs / qIndex
                    delay(firstPartDelay)
                }
                
                // Pédale de maintien enfoncée et lecture quasiment figée
                player.synthetizer?.channels?.forEach { it?.controlChange(64, 127) }
                val previousFactor = player.sequencer?.tempoFactor ?: 1.0f
                // A factor of 0.0001 nearly freezes the sequencer without stopping it, so
                // isRunning stays true and the position is kept; the previous factor is restored
                // after the hold.
                player.sequencer?.tempoFactor = 0.0001f
                
                // This suspends the collector, so later steps at the same index and later index
                // emissions wait until the hold ends.
                delay(holdDuration)
                
                // Relâchement du maintien
                player.sequencer?.tempoFactor = previousFactor
                player.synthetizer?.channels?.forEach { it?.controlChange(64, 0) }
                continue
            }

            // --- LOGIQUE POUR LES NUANCES PROGRESSIVES (Crescendo/Diminuendo) ---
            val hairPinType = step.hairPin
            if (hairPinType != null) {
                val resolution = player.sequencer?.sequence?.resolution?.toLong() ?: 60L
                // At least one grid step is used, so an end grid at or before the start still
                // gives a positive duration.
                val gridDistance = (step.hairPinEndGrid - step.gridIndex).coerceAtLeast(1)
                val beatDurationMs = (60_000L / player.targetBpm).toLong()
                
                // Calcul de la durée pour que le changement de volume dure un nombre correct de temps
                val durationMs = (gridDistance * beatDurationMs).coerceIn(200L, 5000L)
                
                println("HairPin '$hairPinType' grille ${step.gridIndex}→${step.hairPinEndGrid} | ${step.hairPinFromFactor}→${step.hairPinToFactor} | durée=${durationMs}ms")
                
                player.applyCrescendo(
                    fromFactor = step.hairPinFromFactor,
                    toFactor   = step.hairPinToFactor,
                    durationMs = durationMs
                )
                continue
            }

            // --- LOGIQUE POUR LES CHANGEMENTS DE TEMPO PROGRESSIFS (accelerando, accel.) ---
            if (step.isTempoChange) {
                // Marked done before the change starts, so it is not started again while the index
                // is still emitted.
                step.alreadyDone = true
                val currentBpm = player.sequencer?.tempoInBPM ?: player.targetBpm
                val endBpm = player.targetBpm * step.targetTempoMultiplier
                val gridDistance = (step.endGridForTempo - step.gridIndex).coerceAtLeast(1)
                val beatDurationMs = (60_000L / player.targetBpm).toLong()
                // Bounded to 1000–8000 ms; for example 20 grid steps at 120 BPM would give 10000
                // ms and are cut to 8000 ms.
                val durationMs = (gridDistance * beatDurationMs).coerceIn(1000L, 8000L)
                player.applyTempoChange(currentBpm, endBpm, durationMs, step.tempoType)
                continue
            }

            // --- LOGIQUE POUR LES NUANCES SIMPLES (P, MF, F...) ---
            val dynamicValue = step.dynamic
            if (dynamicValue != null) {
                player.applyDynamic(dynamicValue)
                continue
            }

            // --- LOGIQUE POUR LES SAUTS ---
            step.alreadyDone = true
            
            // Calcul du délai d'attente avant de sauter (1 temps)
            val currentBpm = player.targetBpm
            val beatDuration = (60_000 / currentBpm).toLong()

            println("avant de sauter bpm=${player.targetBpm}")

            // Verrouillage du son de la note pendant l'attente
            player.synthetizer?.channels?.forEach { channel ->
                channel?.controlChange(64, 127) 
            }

            // Ralentissement au quasi-arrêt pendant l'attente
            player.sequencer?.tempoFactor = 0.0001f
            // The jump waits one beat at the target tempo, e.g. 500 ms at 120 BPM, while the pedal
            // holds the last note.
            delay(beatDuration)

            // EXÉCUTION DU SAUT : déplacer la tête de lecture à la case cible
            player.seekToGrid(step.targetGrid)

            // Relâcher la pédale et reprendre la vitesse normale
            player.synthetizer?.channels?.forEach { channel ->
                channel?.controlChange(64, 0)
            }

            player.sequencer?.tempoFactor = 1f

            // Réactiver les repères 'Fin' situés avant la case du saut
            val finSteps = player.navigationSteps
                .filter { it.isFin && step.gridIndex > it.gridIndex }
            
            // Fin marks before the jump's index are armed again, so the next pass through them
            // ends the piece.
            finSteps.forEach {
                it.finActive = true
                it.alreadyDone = false
            }

            // Relancer le moteur de lecture si besoin
            if (player.sequencer?.isRunning == false) {
                // The tempo is set again before restarting so playback resumes at the target BPM
                // and not at a tempo left by a hold or tempo change.
                player.sequencer?.tempoInBPM = player.targetBpm
                player.sequencer?.start()
            }
        }
    }
}
