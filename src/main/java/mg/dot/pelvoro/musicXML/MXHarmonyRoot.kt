/*
 * Maps a harmony root XML element, with its optional root-step child, for encoding and decoding
 * through xmlutil serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * rootStep defaults to null, so decoding still succeeds when the root-step child element is
 * missing.
 */
@Serializable
@XmlSerialName(value = "harmonyRoot ", namespace = "", prefix = "")
data class MXHarmonyRoot(
    @XmlElement
    @XmlSerialName(value = "root-step", namespace = "", prefix = "")
    var rootStep: String? = null,
)
