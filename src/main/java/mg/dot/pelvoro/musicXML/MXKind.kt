/*
 * Maps a MusicXML kind element for xmlutil serialization, keeping its text attribute and character
 * content as nullable strings.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Both properties default to null, so a kind element without the attribute or body still decodes.
 */
@Serializable
@XmlSerialName("kind ", "", "")
data class MXKind (
    @XmlSerialName("text", "", "")
    var text: String? = null,
        @XmlValue
        @XmlSerialName("content", "", "")
        var content: String? = null
)
