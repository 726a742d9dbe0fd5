/*
 * Maps a MusicXML lyric to a Kotlin object for reading or writing it as XML through
 * kotlinx.serialization and xmlutil.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Syllabic and text are child elements; the other fields are attributes, and any that are missing
 * stay null.
 */
@Serializable
@XmlSerialName("lyric ", "", "")
data class MXLyric(
    @XmlSerialName("number", "", "") var number: Int? = null,
    @XmlElement @XmlSerialName("syllabic", "", "") var syllabic: String? = null,
    @XmlSerialName("default-y", "", "") var defaultY: Float? = null,
    @XmlSerialName("default-x", "", "") var defaultX: Float? = null,
    @XmlSerialName("placement", "", "") var placement: String? = null,
    @XmlElement @XmlSerialName("text", "", "") var text: String? = null,
)
