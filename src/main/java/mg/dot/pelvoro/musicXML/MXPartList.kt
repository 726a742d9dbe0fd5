/*
 * Maps the part-list element through kotlinx.serialization and xmlutil, keeping its score-part
 * children as a list.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * The empty default lets decoding succeed when no score-part elements are present.
 */
@Serializable
@XmlSerialName(value = "part-list ", namespace = "", prefix = "")
data class MXPartList(
    @XmlElement
    @XmlSerialName(value = "score-part", namespace = "", prefix = "")
    var scorePart: List<MXScorePart> = listOf()
)
