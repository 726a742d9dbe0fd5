/*
 * Carries a staff-details element's print-object value as raw text for xmlutil serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(value = "staff-details ", namespace = "", prefix = "")
data class MXStaffDetails (
    @Serializable
    @XmlSerialName(value = "print-object", namespace = "", prefix = "")
    var printObject: String? = null
)
