/*
 * Maps a scaling element with optional millimeters and tenths children to a mutable Kotlin data
 * class, using kotlinx.serialization with xmlutil.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both fields default to null, so an element missing either child still decodes, leaving that
 * property null.
 */
@Serializable
@XmlSerialName(value = "scaling ", namespace = "", prefix = "") // note the trailing space in the name
data class MXScaling (

    @XmlElement
    @XmlSerialName(value = "millimeters", namespace = "", prefix = "")
    var millimeters: Double? = null,

    @XmlElement
    @XmlSerialName(value = "tenths", namespace = "", prefix = "")
    var tenths: Int? = null,

)
