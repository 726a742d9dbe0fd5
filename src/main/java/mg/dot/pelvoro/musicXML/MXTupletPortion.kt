/*
 * Holds one tuplet portion as a kotlinx-serializable data class whose three mutable properties
 * each map to a child XML element through xmlutil annotations.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The number defaults to zero and the type and dot default to null, so an instance can be built
 * with no arguments.
 */
@Serializable
@XmlSerialName("typlet-portion ", "", "")
data class MXTupletPortion (

    @XmlElement
    @XmlSerialName("tuplet-number")
    var tupletNumber: Int = 0,

    @XmlElement
    @XmlSerialName("tuplet-type")
    var tupletType: String? = null,

    @XmlElement
    @XmlSerialName("tuplet-dot")
    var tupletDot: String? = null,
)
