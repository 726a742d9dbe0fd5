/*
 * Maps a MusicXML direction element for xmlutil serialization: an optional sound child, a
 * placement value and any number of direction-type children.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Placement has no XmlElement(true), so xmlutil reads it as an attribute, and directionType is an
 * empty list when no direction-type child is present.
 */
@Serializable
@XmlSerialName("direction", "", "")
data class MXDirection(

    @XmlSerialName("sound", "", "")
    @XmlElement(true)
    var sound: MXSound? = null,

    @XmlSerialName("placement", "", "")
    var placement: String? = null,

    @XmlSerialName("direction-type", "", "")
    @XmlElement(true)
    var directionType: List<MXDirectionType> = emptyList()

)
