package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Serialized as XML element "wedge " (name includes trailing space) with no namespace; type and
 * number are child elements, number omitted when null.
 */
@Serializable
@XmlSerialName("wedge ", "", "")
data class MXWedge (
    @XmlElement(true)
    var type: String = "",
    @XmlElement(true)
    @XmlSerialName("number", "" , "")
    var number: Int?=null

)
