/*
 * Maps a MusicXML rest element through kotlinx.serialization and xmlutil, with optional
 * display-step and display-octave child elements.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both fields default to null, so a rest element without either child can still be read;
 * displayStep is kept as raw text.
 */
@Serializable
@XmlSerialName("rest", "","")
data class MXRest (
	@Serializable
	@XmlElement
	@XmlSerialName("display-step", "","")
	var displayStep : String? = null,
	@Serializable
	@XmlElement
	@XmlSerialName("display-octave", "","")
	var displayOctave : Int? = null,
)
