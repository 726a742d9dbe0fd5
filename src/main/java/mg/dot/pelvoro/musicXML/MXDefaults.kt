/*
 * Maps the defaults element of a MusicXML document to a serializable data class via
 * kotlinx.serialization and xmlutil, holding scaling, page layout, lyric font and appearance as
 * optional child elements.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * All four properties default to null, so the class can be constructed with no arguments and any
 * of the children may be missing.
 */
@Serializable
@XmlSerialName("defaults ", "", "")
data class MXDefaults(
    @Serializable
    @XmlElement
    @XmlSerialName("scaling", "", "")
    var scaling: MXScaling? = null,
    @Serializable
    @XmlElement
    @XmlSerialName("page-layout", "", "")
    var pageLayout: MXPageLayout? = null,
    @Serializable
    @XmlElement
    @XmlSerialName("lyric-font", "", "")
    var lyricFont: MXLyricFont? = null,
    @Serializable
    @XmlElement
    var appearance: MXAppearance? = null
)
