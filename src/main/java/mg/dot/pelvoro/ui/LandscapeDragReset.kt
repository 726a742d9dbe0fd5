/*
 * Waits 100 milliseconds, then clears the shared model's dragging flag.
 */
package mg.dot.pelvoro.ui

import kotlinx.coroutines.delay
import unnamed.SharedScreenModel

suspend fun resetLandscapeDraggingAfterDelay(sharedScreenModel: SharedScreenModel) {
    delay(100)
    sharedScreenModel.setDragging(false)
}
