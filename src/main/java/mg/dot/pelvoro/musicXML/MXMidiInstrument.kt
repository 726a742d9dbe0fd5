/*
 * Reads and writes a MusicXML MIDI instrument entry through kotlinx.serialization and xmlutil,
 * with all four fields optional and defaulting to null.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Without XmlElement, xmlutil stores id as an attribute, while volume, channel and program become
 * child elements.
 */
@Serializable
@XmlSerialName("midi-instrument ", "", "")
data class MXMidiInstrument(
    @XmlElement
    @XmlSerialName("volume", "", "")
    var volume: Float? = null,
    @XmlElement
    @XmlSerialName("midi-channel", "", "")
    var midiChannel: Int? = null,
    @XmlSerialName("id", "", "")
    var id: String? = null,
    @XmlElement
    @XmlSerialName("midi-program", "", "")
    var midiProgram: Int? = null,
)
