/*
 * Maps a MusicXML repeat element to a serializable data class whose fields stay null when absent.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The empty namespace and prefix keep the serialized name unqualified as plain "repeat".
 */
@Serializable
@XmlSerialName("repeat", "","")
data class MXRepeat(
    var direction: String? = null,
    @XmlSerialName("after-jump", "","")
    var afterJump: String? = null,
    var times: String? = null, // number of times to repeat
    var winged: String? = null
)
