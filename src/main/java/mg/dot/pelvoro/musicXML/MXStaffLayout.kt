/*
 * Holds one staff layout for XML serialization, with the staff number written as an attribute and
 * the staff distance written as a child element.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both properties default to null, so decoding accepts input that lacks either one.
 */
@Serializable
@XmlSerialName(value = "staff-layout ", namespace = "", prefix = "")
data class MXStaffLayout(
    @XmlSerialName(value = "number", namespace = "", prefix = "")
    var number: Int?=null,
    @XmlElement(true)
    @XmlSerialName(value = "staff-distance", namespace = "", prefix = "")
    var staffDistance: Float?=null){
}
