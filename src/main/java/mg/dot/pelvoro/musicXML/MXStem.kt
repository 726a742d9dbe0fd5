/*
 * Maps a stem element to an object holding its optional default-y attribute and its text.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Both fields default to null, so a stem with neither attribute nor text still deserializes.
 */
@Serializable
  @XmlSerialName("stem ", "", "")
  data class MXStem(
    @XmlSerialName("default-y", "", "")
    var defaultY: Int? = null,
    @XmlValue
    @XmlSerialName("content", "", "")
    var content: String? = null
  )
