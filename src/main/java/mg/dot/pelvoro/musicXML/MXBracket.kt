package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The type attribute is read into type, and number is an optional attribute left null when
 * absent.
 */
@Serializable
@XmlSerialName("bracket", "", "")
data class MXBracket(
    @XmlSerialName("number", "", "")
    var number: Int? = null,
    @XmlSerialName("type", "", "")
    var type: String = "",
)
