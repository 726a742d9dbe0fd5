package mg.dot.pelvoro.midi

// Out of the build: the older polling navigation monitor of FMediaPlayer (FMediaPlayer.2.kt:598-782),
// replaced by NavigationMonitorCollector + monitorActiveIndex.

    private fun startNavigationMonitor(sharedScreenModel: SharedScreenModel) {
        val lastDataOfDC = sharedScreenModel.dcDone_2
        val lastDataOfDS = sharedScreenModel.dsDone_2

        navigationJob?.cancel()
        navigationJob = playerScope.launch(Dispatchers.Default  ){

            // The loop polls about every 10 ms and has no isActive check. It stops only through
            // cancellation at a suspension point.
            while (true) {

                val tick = sequencer?.tickPosition ?: 0L
                val currentGridTick = 60L // 60 ticks par grille
                // The grid is derived from the tick at a fixed 60 ticks per grid, the same rule as
                // in seekToGrid.
                val currentGrid = (tick / currentGridTick).toInt()

                // Chercher une étape de navigation à cette grille
                val step = navigationSteps.find {
                    it.gridIndex == currentGrid && !it.alreadyDone
                }



                step?.let {
                    // Reaching a rit./rall. step only returns the tempo toward targetBpm. The step
                    // is never marked done, so this repeats while playback stays on that grid.
                    if (it.isTempoChange) {
                        resetTempoToNormal()
                    }

                }

                if (step == null) {
                    delay(10)
                    continue
                }

                // attendre la fin d'un changement de tempo en cours
                if (isInTempoChange) {
                    delay(10)
                    continue
                }
                val currentVerse = sharedScreenModel.stanza.value
                val totalVerse   = sharedScreenModel.nbStanzas.value

                if (step.isFin) {
                    // On the last stanza, the stanza-end Fine is skipped and marked done. On
                    // earlier stanzas it reports the end on the Main dispatcher.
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
                    step.alreadyDone = true

                    val startGrid = currentGrid
                    val endGrid = step.hairPinEndGrid

                    // Ticks ajustés au BPM courant
                    val msStart = (startGrid * 60.0 * 60000.0) / targetBpm
                    val msEnd   = (endGrid   * 60.0 * 60000.0) / targetBpm

                    println("StartGrid=$startGrid EndGrid=$endGrid DiffGrilles=${endGrid - startGrid}")

                    applyCrescendo(
                        fromFactor = step.hairPinFromFactor,
                        toFactor   = step.hairPinToFactor,
                        durationMs = (msEnd - msStart).toLong()
                    )
                }

                // Chercher un lien DS/DC (celui qui a targetGrid != 0)
                val jumpStep = navigationSteps.find {
                    // Only steps with a positive target count as jumps, which excludes plain D.C.
                    // steps and steps whose segno fell back to 0.
                    it.gridIndex == currentGrid && !it.alreadyDone && it.targetGrid > 0
                }

                // A jump that targets its own grid is ignored to avoid an endless seek loop.
                if (step.gridIndex == jumpStep?.targetGrid) {
                    continue
                }

                if (jumpStep != null) {
                    jumpStep.alreadyDone = true
                    // This short pause lets the current grid sound before the seek.
                    delay(60L)

                    withContext(Dispatchers.Main) {
                        try {
                            // The BPM is reset to the value in the shared flow before seeking,
                            // which cancels any ritardando left over from before the jump.
                            forceTempo(sharedScreenModel.currentBpmFlow.value.toDouble())  // ← remet le BPM de départ
                            seekToGrid(jumpStep.targetGrid)
                            sharedScreenModel.updateActiveIndexByIndex(-1)
                            sharedScreenModel.updateActiveIndexByIndex(jumpStep.targetGrid)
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
                                        // This resets alreadyDone so the marker can fire again on
                                        // a later pass.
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

                if (jumpStep != null) {
                    // This block runs after the Main-dispatcher block and can reset alreadyDone
                    // for a D.C. jump that block just handled.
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

                // The dynamic check runs last, so a grid with both a jump and a dynamic applies
                // the dynamic after the seek.
                if (step.dynamic != null && !step.alreadyDone) {
                    step.alreadyDone = true
                    applyDynamic(step.dynamic)

                }

                delay(10)
            }

        }
    }
