/*
 * Maps a MusicXML page-margins element to a Kotlin data class for kotlinx.serialization with
 * xmlutil. It holds four optional Float margins, written as child elements, and an optional type
 * string.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName(
    "page-margins ",
    "",
    ""
)
data class MXPageMargins (

    @XmlElement
    @XmlSerialName(value = "right-margin", namespace = "", prefix = "")
    var rightMargin: Float?=null,

    @XmlElement
    @XmlSerialName(value = "left-margin", namespace = "", prefix = "")
    var leftMargin: Float?=null,

    @XmlElement
    @XmlSerialName(value = "bottom-margin", namespace = "", prefix = "")
    var bottomMargin: Float?=null,

    @XmlSerialName(value = "type", namespace = "", prefix = "")
    var type: String? = null,

    @XmlElement
    @XmlSerialName(value = "top-margin", namespace = "", prefix = "")
    var topMargin: Float? = null

)
