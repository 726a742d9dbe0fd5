/*
 * Maps one MusicXML score-part entry through kotlinx.serialization and xmlutil, holding its MIDI
 * and score instruments, part name, abbreviation and id; every property is nullable and defaults
 * to null.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("score-part ", "", "")
data class MXScorePart(
    @XmlElement
    @XmlSerialName("midi-instrument", "", "")
    var midiInstrument: MXMidiInstrument? = null,
    @XmlElement
    @XmlSerialName("score-instrument", "", "")
    var scoreInstrument: MXScoreInstrument? = null,
    @XmlSerialName("id", "", "")
    var id: String? = null,
    @XmlElement
    @XmlSerialName("part-name", "", "")
    var partName: String? = null,
    @XmlElement
    @XmlSerialName("part-abbreviation", "", "")
    var partAbbreviation: String? = null
)
