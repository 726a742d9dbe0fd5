/*
 * Maps a MusicXML other-appearance element with xmlutil, holding the type attribute and, via
 * @XmlValue, the element's text as content.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Both properties default to null, so the element can be read without either one.
 */
@Serializable
@XmlSerialName(value = "other-appearance", namespace = "", prefix = "")
data class MXOtherAppearance(
    var type: String? = null,
    @XmlValue
    @XmlSerialName(value = "content", namespace = "", prefix = "")
    var content: String? = null
)
