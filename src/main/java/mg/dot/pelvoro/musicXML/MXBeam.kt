/*
 * Holds one MusicXML beam element for xmlutil serialization, with an optional number and optional
 * text content.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Both fields default to null, so an element missing either one still decodes.
 */
@Serializable
@XmlSerialName(value = "beam ")
data class MXBeam(
    @XmlSerialName("number")
    var number: Int? = null,
    @XmlValue
    @XmlSerialName("content")
    var content: String? = null
)
