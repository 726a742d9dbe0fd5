/*
 * Models a MusicXML attributes element for xmlutil serialization, mapping each optional child
 * element to a nullable property that stays null when that child is absent.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Because every property defaults to null, decoding accepts any subset of these children; key is
 * read-only, while the others can be reassigned after decoding.
 */
@Serializable
@XmlSerialName("attributes")
data class MXAttributes (
    @XmlElement @XmlSerialName("staff-details") var staffDetails: MXStaffDetails? = null,
    @XmlElement @XmlSerialName("clef") var clef: MXClef? = null,
    @XmlElement @XmlSerialName("time") var time: MXTime? = null,
    @XmlElement @XmlSerialName("divisions") var divisions: Int? = null,
    @XmlElement @XmlSerialName("key") val key: MXKey? = null,
    )
