/*
 * Converts a MusicXML pitch into tonic sol-fa text: the step letter picks a syllable, the octave
 * shifted by the part number picks an octave mark, and toKey transposes that C-based note into the
 * requested key using the alteration.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import mg.dot.pelvoro.solfa.Transpose
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("pitch ", "", "")
data class MXPitch(
    @XmlElement
    @XmlSerialName("octave","","")
    var octave:Int? = null,

    @XmlElement
    @XmlSerialName("step", "", "")
    var step:String? = null,

    @XmlElement
    @XmlSerialName("alter","","")
    var alter:Int? = null,

    @XmlElement
    var unpitched:String? = null
) {

    /**
     * The index is octave plus numPart minus one, so step "G", octave 5, part 1 gives index 5 and
     * "s¹"; a missing step or an index outside 0..8 adds an empty string.
     */
    fun toCNote(numPart: Int = 1): String {
        val note = stepToSolfa[step ?: ""] ?: ""
        val i = (octave ?: 0) + numPart - 1
        val height = if (i in octaveToSolfa.indices) octaveToSolfa[i] else ""
        return note + height
    }

    fun toKey(key: String, numPart: Int): String {
        // Unpitched notes return "z" and are never transposed.
        if (unpitched != null) return "z"
        val note = toCNote(numPart)
        val alterValue = alter ?: 0
        return Transpose.transpose(note, "C", key, alterValue)
    }

    companion object {
        val stepToSolfa = mapOf(
            "C" to "d",
            "D" to "r",
            "E" to "m",
            "F" to "f",
            "G" to "s",
            "A" to "l",
            "B" to "t"
        )

        // Octave marks: subscripts for low octaves, none for the middle, superscripts for high ones
        val octaveToSolfa = listOf("₄", "₃", "₂", "₁", "", "¹", "²", "³", "⁴")
    }
}
