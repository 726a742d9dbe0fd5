/*
 * Collects the shared model's activeIndex, passing each value to an ActiveIndexCollector given the
 * same model and player.
 */
package mg.dot.pelvoro.midi

import unnamed.SharedScreenModel

internal suspend fun monitorActiveIndex(
    sharedScreenModel: SharedScreenModel,
    player: FMediaPlayer,
) {
    val activeIndex = sharedScreenModel.activeIndex
    activeIndex.collect(
        ActiveIndexCollector(
            sharedScreenModel = sharedScreenModel,
            player = player,
        )
    )
}
