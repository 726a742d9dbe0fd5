/*
 * Maps one MusicXML measure to a Kotlin object for kotlinx.serialization with xmlutil. Number and
 * width carry no @XmlElement, so xmlutil treats these primitives as attributes; the other fields
 * are child elements. Only note holds a list; each other child holds at most one value.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every field has a default, so a measure missing any child or attribute still decodes, with null
 * or an empty list in its place.
 */
@Serializable
@XmlSerialName("measure ", "", "")
data class MXMeasure(
    @Serializable
    @XmlSerialName("number", "", "")
    var number: Int? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("note", "", "")
    var note: List<MXNote> = emptyList(),

    @Serializable
    @XmlElement
    @XmlSerialName("print", "", "")
    var print: MXPrint? = null,

    @Serializable
    @XmlSerialName("width", "", "")
    var width: Float? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("attributes", "", "")
    val attributes: MXAttributes? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("direction", "", "")
    var direction: MXDirection? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("backup", "", "")
    var backup: MXBackup? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("harmony", "", "")
    var harmony: MXHarmony? = null,

    @Serializable
    @XmlElement
    @XmlSerialName("forward", "", "")
    var forward: MXForward? = null,

    @XmlElement
    @XmlSerialName("barline", "", "")
    var barLine: MXBarLine? = null,

) {
    /**
     * Left empty so extension functions can attach to MXMeasure.Companion; the serialization
     * plugin also adds serializer() here.
     */
    companion object
}
