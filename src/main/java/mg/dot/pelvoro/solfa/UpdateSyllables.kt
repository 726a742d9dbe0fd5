/*
 * Rebuilds the model's synchronized syllables from the given measures using the model's current
 * stanza.
 */
package mg.dot.pelvoro.solfa

import unnamed.SharedScreenModel

fun updateSyllables(
    sharedScreenModel: SharedScreenModel,
    measures: List<List<TimeUnitObject>>,
) {
    sharedScreenModel.updateSyllablesFromList(measures, sharedScreenModel.stanza.value)

    sharedScreenModel.synchronizedSyllables.value.size
}
