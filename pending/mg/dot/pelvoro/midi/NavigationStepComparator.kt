package mg.dot.pelvoro.midi

import java.util.Comparator

private class NavigationStepComparator : Comparator<FMediaPlayer.NavigationStep> {
    /**
     * Lower ranks sort first: holds, then steps with a new BPM or an end marker, then dynamic or
     * tempo-change steps, then all others.
     */
    private fun rank(step: FMediaPlayer.NavigationStep): Int = when {
        step.isHold                                   -> 0
        step.newBpm == null && !step.isFin            -> when {
            step.isTempoChange || step.hairPin != null ||
                    step.dynamic != null              -> 2
            else                                      -> 3
        }
        step.isFin                                    -> 1
        else                                          -> 1
    }
    override fun compare(a: FMediaPlayer.NavigationStep, b: FMediaPlayer.NavigationStep) =
        compareValues(rank(a), rank(b))
}
