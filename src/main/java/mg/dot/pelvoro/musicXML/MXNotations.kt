/*
 * Maps a MusicXML notations element to a serializable data class holding slur children and
 * articulation children.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both properties have default values, so decoding still succeeds when either child element is
 * absent.
 */
@Serializable
@XmlSerialName("notations ", namespace = "", prefix = "")
data class MXNotations(
    @XmlElement
    @XmlSerialName("slur", namespace = "", prefix = "")
    var slur: List<MXSlur>? = null,

    @XmlElement
    var articulation: List<MXOtherArticulation> = emptyList()
)
