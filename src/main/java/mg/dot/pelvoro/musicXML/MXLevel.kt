/*
 * Models a "level" XML element for xmlutil serialization, with optional string attributes and its
 * text body.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Every field defaults to null, so missing attributes parse without error; content holds the
 * element's text, not an attribute.
 */
@Serializable
@XmlSerialName("level", "", "")
data class MXLevel(
    @XmlSerialName("bracket", "", "") var bracket: String? = null,
    var parentheses: String? = null,
    var reference: String? = null,
    var size: String? = null,
    var type: String? = null,
    @XmlValue
    @XmlSerialName("content", "", "")
    var content: String? = null,
)
