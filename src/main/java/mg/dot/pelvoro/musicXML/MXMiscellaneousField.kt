/*
 * Maps a miscellaneous-field element for kotlinx serialization through xmlutil, where name is a
 * plain property and content is the element's text.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Both properties default to null, so an element without a name or without text still decodes.
 */
@Serializable
@XmlSerialName(value = "miscellaneous-field",namespace = "",prefix = "")
data class MXMiscellaneousField(
    @XmlSerialName(value = "name",namespace = "",prefix = "")
    var name:String? = null,
    @XmlValue
    @XmlSerialName(value = "content",namespace = "",prefix = "")
    var content:String?=null
)
