/*
 * Refreshes a Compose state with the media player's loop state every 250 ms until the producing
 * coroutine is cancelled.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import unnamed.SharedScreenModel

suspend fun ProduceStateScope<Triple<Long, Long, Boolean>>.pollLoopState(
    sharedScreenModel: SharedScreenModel
) {
    while (true) {
        // With no media player, the triple (-1, -1, false) is published.
        value = sharedScreenModel.mediaPlayer?.getLoopState() ?: Triple(-1L, -1L, false)
        delay(250)
    }
}
