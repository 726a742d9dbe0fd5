/*
 * Maps one credit-words XML element for kotlinx.serialization with xmlutil: five optional font and
 * position attributes plus the element's text content.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

@XmlSerialName("credit-words ", namespace = "", prefix = "")
@Serializable
data class MXCreditWords (
    @XmlSerialName("font-weight", namespace = "", prefix = "")
    var fontWeight: String? = null,
    @XmlSerialName("font-size", namespace = "", prefix = "")
    var fontSize: Float? = null,
    @XmlSerialName("font-family", namespace = "", prefix = "")
    var fontFamily: String? = null,
    @XmlSerialName("default-y", namespace = "", prefix = "")
    var defaultY: Float? = null,
    @XmlSerialName("default-x", namespace = "", prefix = "")
    var defaultX: Float? = null,

    @XmlValue
    @XmlSerialName("content", namespace = "", prefix = "")
    var content: String? = null,
)
