/*
 * Holds one instrument choice: its program number, display name and icon string.
 */
package mg.dot.pelvoro.midi

data class MidiInstrument(
    val icon: String = "🎹",
    val program: Int,
    val name: String,
)
