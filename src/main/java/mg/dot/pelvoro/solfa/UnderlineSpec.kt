/*
 * Holds one underline's horizontal position, line type and two flags.
 */
package mg.dot.pelvoro.solfa

class UnderlineSpec(
    var x: Int,
    val lineType: LineType,
    val isNewParen: Boolean = false
) {
    var y: Int = -1  // -1 : pas encore assigné
    var okX: Boolean = false
}
