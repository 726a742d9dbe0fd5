package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * A MusicXML creator element: an optional type and the element's text content.
 */
@Serializable
@XmlSerialName("creator", prefix = "", namespace = "")
data class MXCreator (
    @XmlSerialName("type", prefix = "", namespace = "")
    var type: String? = null,
    @XmlValue
    @XmlSerialName("content", prefix = "", namespace = "")
    var content: String? = null
)
