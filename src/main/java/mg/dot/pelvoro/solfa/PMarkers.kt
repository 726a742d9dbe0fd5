/*
 * Holds a code string, an offset and a changeable boundaries count.
 */
package mg.dot.pelvoro.solfa

class PMarkers(
	val code: String,
	val offset: Int = 0,
	var boundaries: Int = 0,
) {
	fun changeBoundaries(newBoundaries: Int) {
		boundaries = newBoundaries
	}
}
