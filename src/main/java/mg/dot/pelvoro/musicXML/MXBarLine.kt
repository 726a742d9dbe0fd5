package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * A MusicXML barline: plain properties are attributes, the annotated ones child elements.
 */
@Serializable
@XmlSerialName("barline ", "", "")
data class MXBarLine(
    var coda: String? = null,

    var divisions: String? = null,

    var id: String? = null,

    var location: String? = null,

    var segno: String? = null,

    @XmlSerialName("bar-style", "", "")
    @XmlElement(true)
    var barStyle: String? = null,

    @XmlElement(true)
    var footnote: MXFootNote? = null,

    @XmlElement(true)
    var level: MXLevel? = null,

    @XmlSerialName("wavy-line", "", "")
    @XmlElement(true)
    var wavyLine: MXWavyLine? = null,

    @XmlSerialName("segno", "", "")
    @XmlElement(true)
    var segnoElement: String? = null,

    @XmlElement(true)
    var fermata: String? = null,

    @XmlElement(true)
    var ending: MXEnding? = null,

    @XmlElement(true)
    var repeat: MXRepeat? = null
)
