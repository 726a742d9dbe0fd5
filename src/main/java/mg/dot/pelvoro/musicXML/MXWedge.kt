package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Serialized as XML element "wedge" with no namespace; type and number are attributes, number
 * omitted when null.
 */
@Serializable
@XmlSerialName("wedge", "", "")
data class MXWedge (
    @XmlElement(false)
    var type: String = "",
    @XmlElement(false)
    @XmlSerialName("number", "" , "")
    var number: Int?=null

)
