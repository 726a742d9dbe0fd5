package mg.dot.pelvoro.midi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fait passer progressivement le facteur de dynamique de fromFactor à toFactor
 * sur durationMs millisecondes, en réappliquant l'état des voix à chaque pas.
 */
private suspend fun FMediaPlayer.applyCrescendo(
    durationMs: Long, fromFactor: Float, toFactor: Float
) {
    val steps = 40
    // At least 10 ms per step, so durations under 400 ms still take about 400 ms in total. For
    // example, 2000 ms gives 50 ms per step.
    val sleepMsPerStep = (durationMs / steps).coerceAtLeast(10L)

    for (i in 1..steps) {
        val rawT     = i.toFloat() / steps
        // SmoothStep eases the change at both ends. For example, t=0.25 gives 0.15625 and t=0.5
        // gives 0.5.
        val smoothT  = rawT * rawT * (3f - 2f * rawT)   // SmoothStep
        currentDynamicFactor = fromFactor + (toFactor - fromFactor) * smoothT
        applyVoiceStates()
        delay(sleepMsPerStep)
    }

    // Sets the exact target after the loop, so float rounding cannot leave the factor slightly
    // off.
    currentDynamicFactor = toFactor
    applyVoiceStates()
    println("applyCrescendo terminé → factor=$currentDynamicFactor")
}

/** Fait passer progressivement le tempo du séquenceur de startBpm à endBpm sur durationMs millisecondes. */
private suspend fun FMediaPlayer.applyTempoChange(
    scope: CoroutineScope,
    durationMs: Long,
    startBpm: Float,
    endBpm: Float
) {
    val steps         = 50
    val sleepMsPerStep = (durationMs / steps).coerceAtLeast(20L)
    val startTime     = System.currentTimeMillis()

    try {
    for (i in 1..steps) {
        val elapsed   = System.currentTimeMillis() - startTime
        // Progress follows the wall clock rather than the step index, so late delays do not
        // stretch the ramp.
        val rawT      = (elapsed.toFloat() / durationMs).coerceIn(0f, 1f)
        val smoothT   = rawT * rawT * (3f - 2f * rawT)  // SmoothStep
        val currentBpm = startBpm + (endBpm - startBpm) * smoothT
        sequencer?.setTempoInBPM(currentBpm)
        delay(sleepMsPerStep)
        // Leaves the loop once the scope is cancelled.
        if (!scope.isActive || i == steps) break
    }
    } finally {
    // Always ends at endBpm and clears the flag, even after an early exit.
    sequencer?.setTempoInBPM(endBpm)
    isInTempoChange = false
    }
}
