package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Key signature
 *
 * @param fifths number of sharps (positive) or flats (negative)
 */
@Serializable
@XmlSerialName("key ")
data class MXKey(
    @XmlElement
    @XmlSerialName("fifths")
    val fifths: Int? = null,
)
