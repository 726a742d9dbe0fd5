/*
 * Plain, non-serializable holder grouping a measure string, its TimeUnitObject list and a stanza
 * number.
 */
package mg.dot.pelvoro.data

import mg.dot.pelvoro.solfa.TimeUnitObject

data class GridTUOData(
    val measure : String,
    val tuoList : List<TimeUnitObject>,
    val stanza : Int
)
