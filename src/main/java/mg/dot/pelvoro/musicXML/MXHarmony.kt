package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The MusicXML harmony element: chord kind and root with their layout attributes.
 */
@Serializable
@XmlSerialName("harmony ")
data class MXHarmony(
    @XmlElement
    @XmlSerialName("kind")
    var kind: MXKind? = null,
    @XmlSerialName("relative-x")
    var relativeX: Int? = null,
    @XmlElement
    @XmlSerialName("root")
    var root: MXHarmonyRoot? = null,
    @XmlSerialName("font-size")
    var fontSize: Double? = null,
    @XmlSerialName("default-y")
    var defaultY: Int? = null,
    @XmlSerialName("placement")
    var placement: String? = null,
)
