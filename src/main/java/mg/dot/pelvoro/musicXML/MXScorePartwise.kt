/*
 * Maps the root score-partwise element of a MusicXML document to a Kotlin data class for
 * kotlinx.serialization with xmlutil, turning child elements into nested objects or lists.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Only version lacks XmlElement, so xmlutil reads it as an attribute. Absent child elements decode
 * to null or empty lists, and repeated part or credit elements become list entries.
 */
@Serializable
@XmlSerialName("score-partwise", "", "")
data class MXScorePartwise(
    @XmlElement @XmlSerialName("identification", "", "") var identification: MXIdentification? = null,
    @XmlElement @XmlSerialName("defaults", "", "") var defaults: MXDefaults? = null,
    @XmlElement @XmlSerialName("work", "", "") var work: MXWork? = null,
    @XmlElement @XmlSerialName("part", "", "") var part: List<MXPart> = emptyList(),
    @XmlElement @XmlSerialName("credit", "", "") var credit: List<MXCredit> = emptyList(),
    @XmlSerialName("version", "", "") var version: String? = null,
    @XmlElement @XmlSerialName("part-list", "", "") var partList: MXPartList? = null,
)
