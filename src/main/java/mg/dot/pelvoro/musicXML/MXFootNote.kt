/*
 * Maps a MusicXML footnote element to and from a Kotlin object through kotlinx.serialization and
 * the xmlutil XML format. Each formatting attribute becomes a nullable string property and the
 * element's text becomes content, so every value stays raw text with no parsing into numbers or
 * enums.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

@Serializable
@XmlSerialName("footnote", "", "")
data class MXFootNote(
//    <xs:attributeGroup ref="font"/>
//    <xs:attributeGroup ref="color"/>
    var color: String? = null,

    @XmlSerialName("default-x", "", "") var defaultX: String? = null,
    @XmlSerialName("default-y", "", "") var defaultY: String? = null,
    var dir: String? = null,
    var enclosure: String? = null,

    @XmlSerialName("font-family", "", "") var fontFamily: String? = null,
    @XmlSerialName("font-size", "", "") var fontSize: String? = null,
    @XmlSerialName("font-style", "", "") var fontStyle: String? = null,
    @XmlSerialName("font-weight", "", "") var fontWeight: String? = null,

    @XmlSerialName("halign", "", "") var hAlign: String? = null,
    var justify: String? = null,

    @XmlSerialName("letter-spacing", "", "") var letterSpacing: String? = null,
    @XmlSerialName("line-height", "", "") var lineHeight: String? = null,
    @XmlSerialName("line-through", "", "") var lineThrough: String? = null,
    var overline: String? = null,

    @XmlSerialName("relative-x", "", "") var relativeX: String? = null,
    @XmlSerialName("relative-y", "", "") var relativeY: String? = null,
    @XmlSerialName("rotation", "", "") var rotation: String? = null,
    @XmlSerialName("underline", "", "") var underline: String? = null,

    @XmlSerialName("valign", "", "") var vAlign: String? = null,

//    <xs:attribute ref="xml:lang"/>
//    <xs:attribute ref="xml:space"/>
    @XmlSerialName("lang", "http://www.w3.org/XML/1998/namespace", "xml") var xmlLang: String? = null,
    @XmlSerialName("space", "http://www.w3.org/XML/1998/namespace", "xml") var xmlSpace: String? = null,

    @XmlValue
    @XmlSerialName("content", "", "") var content: String? = null,

)
