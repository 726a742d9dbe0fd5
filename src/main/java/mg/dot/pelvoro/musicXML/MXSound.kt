/*
 * Carries a sound element's tempo for xmlutil XML serialization and parsing.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(value = "sound ", namespace = "", prefix = "")
data class MXSound (
    @Serializable
    @XmlSerialName(value = "tempo", namespace = "", prefix = "")
    var tempo : Int? = null
)
