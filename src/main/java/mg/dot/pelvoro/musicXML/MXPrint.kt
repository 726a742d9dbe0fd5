/*
 * Models a MusicXML print element for kotlinx serialization with xmlutil, holding optional system
 * and staff layout, measure numbering text and a new-system value.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The three XmlElement fields become child elements, while newSystem, a String without XmlElement,
 * is written by xmlutil as an attribute.
 */
@Serializable
@XmlSerialName("print ", "", "")
data class MXPrint(
    @XmlElement
    @XmlSerialName("system-layout", "", "")
    var systemLayout: MXSystemLayout? = null,
    @XmlElement
    @XmlSerialName("measure-numbering", "", "")
    var measureNumbering: String? = null,
    @XmlElement
    @XmlSerialName("staff-layout", "", "")
    var staffLayout: MXStaffLayout? = null,
    @XmlSerialName(value = "new-system", namespace = "", prefix = "")
    var newSystem: String? = null
)
