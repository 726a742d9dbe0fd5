/*
 * Maps a MusicXML forward element, with optional duration and voice child elements, for xmlutil
 * serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both fields default to null, so either child may be absent when decoding.
 */
@Serializable
@XmlSerialName("forward ", "", "")
data class MXForward(
    @Serializable
    @XmlElement
    @XmlSerialName("duration", "", "")
    var duration: Int? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("voice", "", "")
    var voice: Int? = null,
)
