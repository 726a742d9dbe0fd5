/*
 * Maps a lyric-font XML element's font size and family to Kotlin properties through xmlutil
 * serialization.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both properties default to null, so input lacking either value still deserializes.
 */
@Serializable
@XmlSerialName("lyric-font ", "", "")
data class MXLyricFont(
    @XmlSerialName("font-size", "", "")
    var fontSize: Int? = null,

    @XmlSerialName("font-family", "", "")
    var fontFamily: String? = null
)
