package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/** Optional  **/
@Serializable
@XmlSerialName("miscellaneous ", "","")
data class MXMiscellaneous(
    @XmlElement
    @XmlSerialName("miscellaneous-field", "","")
    var miscellaneousField: List<MXMiscellaneousField> = listOf()
) {
}
