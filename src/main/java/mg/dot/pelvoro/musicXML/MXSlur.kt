/*
 * Maps a MusicXML-style slur element to and from XML through kotlinx.serialization with xmlutil,
 * holding its number, placement, type and position values.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every property is nullable and defaults to null, so anything absent from the XML stays null, and
 * each serial name has an empty namespace and prefix.
 */
@Serializable
@XmlSerialName("slur ", "", "")
data class MXSlur(
    @XmlSerialName("number", "", "")
    var number: Int? = null,
    @XmlSerialName("bezier-y", "", "")
    var bezierY: Int? = null,
    @XmlSerialName("bezier-x", "", "")
    var bezierX: Int? = null,
    @XmlSerialName("default-y", "", "")
    var defaultY: Int? = null,
    @XmlSerialName("default-x", "", "")
    var defaultX: Int? = null,
    @XmlSerialName("placement", "", "")
    var placement: String? = null,
    @XmlSerialName("type", "", "")
    var type: String? = null
)
