/*
 * Maps a MusicXML system-margins element, holding its right-margin and left-margin children as
 * optional floats for xmlutil serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both margins default to null, so either child element may be absent.
 */
@Serializable
@XmlSerialName("system-margins", "", "")
data class MXSystemMargins(
    @XmlElement(true)
    @XmlSerialName("right-margin", "", "")
    var rightMargin: Float? = null,
    @XmlElement(true)
    @XmlSerialName("left-margin", "", "")
    var leftMargin: Float? = null,
)
