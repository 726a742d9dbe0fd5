/*
 * Maps an XML encoding element and its software, encoding-date and supports children, all without
 * namespace or prefix, to a Kotlin object via kotlinx.serialization and xmlutil.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * XmlElement makes each property a child element, not an attribute; the defaults let these
 * children be absent when reading.
 */
@Serializable
@XmlSerialName("encoding ", "", "")
data class MXEncoding(
    @XmlElement
    @XmlSerialName("software", "", "")
    var software: List<String> = emptyList(),
    @XmlElement
    @XmlSerialName("encoding-date", "", "")
    var encodingDate: String? = null,
    @XmlElement
    @XmlSerialName("supports", "", "")
    var supports: List<MXSupports> = emptyList()
)
