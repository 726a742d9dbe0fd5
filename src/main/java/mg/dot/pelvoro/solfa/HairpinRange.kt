/*
 * Holds a block span from startBlock to endBlock tagged with one symbol.
 */
package mg.dot.pelvoro.solfa

data class HairpinRange(val startBlock: Int, val endBlock: Int, val symbol: Char)
