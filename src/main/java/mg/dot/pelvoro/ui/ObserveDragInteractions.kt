/*
 * Runs the current scroll callback whenever a drag starts on the search list; the State is read
 * per event, so a replaced callback takes effect.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

internal suspend fun observeDragInteractions(
    searchListState: LazyListState,
    currentOnScrollAction: State<() -> Unit>
) {
    searchListState.interactionSource.interactions.collect { interaction ->
        if (interaction is DragInteraction.Start) {
            currentOnScrollAction.value.invoke()
        }
    }
}
