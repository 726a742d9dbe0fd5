/*
 * Holds four optional string values of a MusicXML supports entry, all defaulting to null, so
 * xmlutil can map it to and from XML with an empty namespace and prefix.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("supports ", "", "")
data class MXSupports(

    @XmlSerialName("attribute", "", "")
    var attribute: String? = null,

    @XmlSerialName("type", "", "")
    var type: String? = null,

    @XmlSerialName("value", "", "")
    var value: String? = null,

    @XmlSerialName("element", "", "")
    var element: String? = null,
)
