/*
 * Orders Pair values by their Int? second element, with nulls first; any other input fails its
 * cast.
 */
package mg.dot.pelvoro

import kotlin.comparisons.compareValues

class SecondValueComparator<T> : Comparator<T> {
    override fun compare(a : T, b : T) : Int {
        return compareValues((a as Pair<*, *>).second as Int?, (b as Pair<*, *>).second as Int?)
    }
}
