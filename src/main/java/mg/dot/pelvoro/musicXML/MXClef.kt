/*
 * Maps a clef element for XML serialization, with its line and sign as optional child elements.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both fields default to null, so a clef without either child element can still be deserialized.
 */
@Serializable
@XmlSerialName("clef ")
data class MXClef (
    @Serializable
    @XmlElement
    @XmlSerialName("line")
    var line: Int? = null,
    @Serializable
    @XmlElement
    @XmlSerialName("sign")
    var sign: String? = null
    )
