/*
 * Holds one MusicXML note as a mutable data class that kotlinx.serialization, through xmlutil,
 * reads from and writes to XML. Each property maps to a child element or attribute of the note.
 * Every property has a default, so a note lacking any of them still decodes, leaving null or an
 * empty list. Nested parts such as pitch, beam, notations and rest go through their own
 * serializable classes.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("note ", "", "")
data class MXNote(
    @XmlElement
    @XmlSerialName("duration", "", "")
    var duration: Int? = null,

    @XmlElement
    @XmlSerialName("voice", "", "")
    var voice: Int? = null,

    @XmlElement
    @XmlSerialName("lyric", "", "")
    var lyric: List<MXLyric> = listOf(),

    @XmlSerialName("default-x", "", "")
    var defaultX: Float? = null,

    @XmlElement
    @XmlSerialName("pitch", "", "")
    val pitch: MXPitch? = null,

    @XmlElement
    @XmlSerialName("type", "", "")
    var type: String? = null,

    @XmlElement
    @XmlSerialName("stem", "", "")
    var stem: MXStem? = null,

    @XmlElement
    @XmlSerialName("chord", "", "")
    var chord: String? = null,

    @XmlElement
    @XmlSerialName("dot", "", "")
    var dot: String? = null,

    @XmlElement
    @XmlSerialName("beam", "", "")
    var beam: MXBeam? = null,

    @XmlElement
    @XmlSerialName("notations", "", "")
    var notations: MXNotations? = null,

    @XmlElement
    @XmlSerialName("accidental", "", "")
    var accidental: String? = null,

    @XmlElement
    val direction: MXDirection? = null,

    @XmlElement
    @XmlSerialName("backup-duration", "", "")
    val backupDuration: Int? = null,

    @XmlElement
    @XmlSerialName("forward-duration", "", "")
    val forwardDuration: Int? = null,

    @XmlElement
    var grace: String? = null,

    @XmlElement
    var cue: String? = null,

    @XmlElement
    @XmlSerialName("time-modification", "", "")
    val timeModification: MXTimeModification? = null,

    @XmlElement
    var unpitched: String? = null,

    @XmlElement
    var rest: MXRest? = null,
)
