package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Racine d'un document musicXML
 */
@Serializable
@XmlSerialName("root ", "", "")
data class MXRoot (
	@XmlElement(true) @XmlSerialName("score-partwise", "", "")
	var scorePartwise: MXScorePartwise? = null
)
