/*
 * Maps an XML time signature with beats and beat-type child elements through xmlutil
 * serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("time ")
data
/**
 * Both fields default to null, so a missing child element leaves its value null.
 */
class MXTime(
    @XmlElement
    @XmlSerialName("beats")
    var beats: Int? = null,
    @XmlElement
    @XmlSerialName("beat-type")
    var beatType: Int? = null
)
