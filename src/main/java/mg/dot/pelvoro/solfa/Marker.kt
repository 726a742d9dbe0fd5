/*
 * Describes one marker; by default its value is blank, not editable, without options.
 */
package mg.dot.pelvoro.solfa

data class Marker(
    val abbr: String,
    val description: String,
    val canEditValue: Boolean = false,
    val defaultValue: String = "",
    val options: List<String> = emptyList()
)
