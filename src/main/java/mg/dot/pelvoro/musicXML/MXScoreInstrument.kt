package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
<!ELEMENT score-instrument (instrument-name, instrument-abbreviation?)>
    instrument-name: string
    instrument-abbreviation: reserved literal
<!ATTLIST score-instrument
	id ID #REQUIRED>
 *
 * Only instrument-name and id are mapped here.
 * **/

@Serializable
@XmlSerialName("score-instrument", "", "")
data class MXScoreInstrument (

    @XmlElement
    @XmlSerialName("instrument-name", "", "")
    var instrumentName: String? = null ,

    @XmlSerialName("id", "", "")
    var id: String? = null

)
