/*
 * Maps a MusicXML part to its measure child elements and an optional id attribute for xmlutil
 * serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The defaults let a part with no measures or no id decode as an empty list and null.
 */
@Serializable
@XmlSerialName("part ", "", "")
data class MXPart(
    @XmlElement @XmlSerialName("measure", "", "") var measure: List<MXMeasure> = emptyList(),
    @XmlSerialName("id", "", "") var id: String? = null
)
