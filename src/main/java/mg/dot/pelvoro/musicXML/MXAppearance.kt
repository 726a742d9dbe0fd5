package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The appearance type describes the appearance of objects used in the score.
 */
@Serializable
@XmlSerialName("appearance", "", "")
data class MXAppearance (

    /**
     * line-width describes how wide a line is. The type-attribute specifies whether this line-width applies
     * to stems, beams, etc. The value of the element is in tenths.
     */
    @Serializable
    @XmlElement(true)
    @XmlSerialName("line-width", "", "")
    var lineWidth: List<MXAppearanceChild> = emptyList(),

    /**
     * note-size describes the size of notation for various object types. A size of 100 reflects the
     * default size. The value of the different notesize elements is an average. Individual elements may
     * have notesize settings that vary from the default.
     */
    @Serializable
    @XmlElement(true)
    @XmlSerialName("note-size", "", "")
    var noteSize: List<MXAppearanceChild> = emptyList(),

    /**
     * distance specifies a numeric distance in tenths between two different objects.
     */
    @Serializable
    @XmlElement(true)
    var distance: List<MXAppearanceChild> = emptyList(),

    /**
     * glyph describes how to render SMuFL glyphs such as an f-clef instead of the usual F.
     */
    @Serializable
    @XmlElement(true)
    var glyph: List<MXOtherAppearance> = emptyList(),

    /**
     * other-appearance describes other aspects of the score's appearance not defined by the other elements.
     */
    @Serializable
    @XmlElement(true)
    @XmlSerialName("other-appearance", "", "")
    var otherAppearance: List<MXOtherAppearance> = emptyList()
)
