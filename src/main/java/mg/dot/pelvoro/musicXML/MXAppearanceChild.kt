/*
 * Maps a MusicXML line-width element without a namespace, reading its type as an attribute and its
 * text as a Float.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

@Serializable
@XmlSerialName(
    value = "line-width",
    namespace = "",
    prefix = "",
)
/**
 * Both fields default to null, so an element lacking the attribute or the text still decodes.
 */
data class MXAppearanceChild(
    @Serializable
    var type: String? = null,

    @Serializable
    @XmlValue
    @XmlSerialName(
        value = "content",
        namespace = "",
        prefix = "",
    )
    var content: Float? = null,
)
