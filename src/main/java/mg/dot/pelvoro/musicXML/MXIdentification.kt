/*
 * Maps an identification element to a data class through kotlinx.serialization and xmlutil,
 * holding creator entries plus optional miscellaneous, source and encoding children.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every property is marked as an element, so each is written as a child element rather than an
 * attribute, and the defaults let any of them be absent when decoding.
 */
@Serializable
@XmlSerialName("identification ", "", "")
data class MXIdentification(
    @Serializable
    @XmlElement
    @XmlSerialName("creator", "", "")
    var creator: List<MXCreator> = emptyList(),

    @Serializable
    @XmlElement
    @XmlSerialName("miscellaneous", "", "")
    var miscellaneous: MXMiscellaneous? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("source", "", "")
    var source: String? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("encoding", "", "")
    var encoding: MXEncoding? = null,
)
