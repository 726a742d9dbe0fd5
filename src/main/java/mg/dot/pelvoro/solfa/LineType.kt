/*
 * Lists two LineType values, ROUND and SQUARE, with ordinals 0 and 1.
 */
package mg.dot.pelvoro.solfa

enum class LineType { ROUND, SQUARE }
