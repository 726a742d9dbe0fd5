/*
 * Maps a MusicXML direction-type element for kotlinx.serialization with xmlutil, holding optional
 * words, segno, wedge, bracket and a list of dynamics as child elements.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every field defaults to null or an empty list, so a direction-type missing any child still
 * decodes.
 */
@Serializable
@XmlSerialName("direction-type ", "", "")
data class MXDirectionType(
    @XmlElement
    @XmlSerialName("words", "", "")
    val words: String? = null,

    @XmlElement
    var segno: String? = null,

    @XmlElement
    val wedge: MXWedge? = null,

    @XmlElement
    var dynamics: List<MXDynamics> = emptyList(),

    @XmlElement
    var bracket : MXBracket? = null
)
