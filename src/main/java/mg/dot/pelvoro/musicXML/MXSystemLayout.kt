/*
 * Maps a MusicXML system-layout element to a Kotlin object, with margins, top-system distance and
 * system distance read and written as child elements.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every field defaults to null, so a system-layout that lacks any of these child elements still
 * deserializes.
 */
@Serializable
@XmlSerialName("system-layout ", "", "") //the trailing space after layout is part of the serial name
data class MXSystemLayout(
    @XmlElement(true)
    @XmlSerialName("system-margins", "", "")
    var systemMargins: MXSystemMargins? = null,

    @XmlElement(true)
    @XmlSerialName("top-system-distance", "", "")
    var topSystemDistance: Float? = null,

    @XmlElement(true)
    @XmlSerialName("system-distance", "", "")
    var systemDistance: Float? = null
)
