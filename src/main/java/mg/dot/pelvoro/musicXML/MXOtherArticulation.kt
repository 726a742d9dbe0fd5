/*
 * Maps the other-articulation XML element to a Kotlin data class for xmlutil serialization. Each
 * property is written as an attribute, except content, which holds the element's text body. All
 * values stay strings, so numbers such as default-x are neither parsed nor checked here.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * The empty namespace and prefix keep the element unqualified. color and smufl have no name
 * annotation, so their attribute names are the property names unchanged. Every property defaults
 * to null, so an instance can be built with no arguments.
 */
@Serializable
@XmlSerialName(value = "other-articulation", namespace = "", prefix = "")
data class MXOtherArticulation(
    var color: String? = null,
    @XmlSerialName(value = "default-x", namespace = "", prefix = "")
    var defaultX: String? = null,
    @XmlSerialName(value = "default-y", namespace = "", prefix = "")
    var defaultY: String? = null,
    @XmlSerialName(value = "font-family", namespace = "", prefix = "")
    var fontFamily: String? = null,
    @XmlSerialName(value = "font-size", namespace = "", prefix = "")
    var fontSize: String? = null,
    @XmlSerialName(value = "font-style", namespace = "", prefix = "")
    var fontStyle: String? = null,
    @XmlSerialName(value = "font-weight", namespace = "", prefix = "")
    var fontWeight: String? = null,
    @XmlSerialName(value = "placement", namespace = "", prefix = "")
    var placement: String? = null,
    @XmlSerialName(value = "relative-x", namespace = "", prefix = "")
    var relativeX: String? = null,
    @XmlSerialName(value = "relative-y", namespace = "", prefix = "")
    var relativeY: String? = null,
    var smufl: String? = null,
    @XmlValue
    @XmlSerialName(value = "content", namespace = "", prefix = "")
    var content: String? = null
)
