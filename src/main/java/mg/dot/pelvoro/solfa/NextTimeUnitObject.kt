/*
 * Appends one time-unit object to the accumulator and returns the Boolean from MutableList.add.
 */
package mg.dot.pelvoro.solfa

fun addTimeUnitObject(
    accumulator: MutableList<TimeUnitObject>,
    unitObject: TimeUnitObject
) = accumulator.add(unitObject)
