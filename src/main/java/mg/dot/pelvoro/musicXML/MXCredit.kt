/*
 * Maps a credit element between XML and Kotlin with kotlinx.serialization and xmlutil, holding an
 * optional type, page and words, each null by default.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Type and words are child elements; page lacks XmlElement, so xmlutil writes it as an attribute.
 */
@Serializable
@XmlSerialName("credit ",namespace = "",prefix = "")
data class MXCredit(
    @Serializable
    @XmlElement
    @XmlSerialName("credit-type", namespace = "", prefix = "")
    var creditType: String? = null,

    @Serializable
    @XmlSerialName("page", namespace = "", prefix = "")
    var page: Int? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("credit-words",namespace = "", prefix = "")
    var creditWords: MXCreditWords? = null
)
