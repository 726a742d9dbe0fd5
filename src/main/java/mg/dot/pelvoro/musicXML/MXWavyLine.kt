package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * A MusicXML wavy-line (trill extension) of a barline; type and number are attributes.
 */
@Serializable
@XmlSerialName("wavy-line", "", "")
data class MXWavyLine(
    var type: String? = null,
    var number: Int? = null,
)
