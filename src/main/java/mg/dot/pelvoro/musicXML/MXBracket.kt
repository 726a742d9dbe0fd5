package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * The element's text content is read into type, and number is an optional attribute left null when
 * absent.
 */
@Serializable
@XmlSerialName("bracket ", "", "")
data class MXBracket(
    @XmlSerialName("number", "", "")
    var number: Int? = null,
    @XmlValue(value = true)
    @XmlSerialName("content", "", "")
    var type: String = "",
)
