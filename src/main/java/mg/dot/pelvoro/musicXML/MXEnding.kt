/*
 * Maps a MusicXML ending element to and from XML through kotlinx.serialization and xmlutil. Each
 * property marked with XmlSerialName is read and written under that hyphenated name, with an empty
 * namespace and prefix. The content property is marked XmlValue, so it carries the element's text
 * body.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName
import nl.adaptivity.xmlutil.serialization.XmlValue

/**
 * Only number and type are non-null, and both default to empty strings. The other attributes are
 * nullable and default to null. Every value stays a raw string, so positions, sizes and flags are
 * not checked as numbers or fixed choices while decoding.
 */
@Serializable
@XmlSerialName("ending","","")
data class MXEnding (
    var number: String = "",
    var type: String = "",
    var color: String? = null,
    @XmlSerialName("default-x","","") var defaultX: String? = null,
    @XmlSerialName("default-y","","") var defaultY: String? = null,
    @XmlSerialName("end-length","","") var endLength: String? = null,
    @XmlSerialName("font-family","","") var fontFamily: String? = null,
    @XmlSerialName("font-size","","") var fontSize: String? = null,
    @XmlSerialName("font-style","","") var fontStyle: String? = null,
    @XmlSerialName("font-weight","","") var fontWeight: String? = null,
    @XmlSerialName("print-object","","") var printObject: String? = null,
    @XmlSerialName("relative-x","","") var relativeX: String? = null,
    @XmlSerialName("relative-y","","") var relativeY: String? = null,
    @XmlSerialName("system-relation","","") var systemRelation: String? = null,
    @XmlSerialName("text-x","","") var textX: String? = null,
    @XmlSerialName("text-y","","") var textY: String? = null,
    @XmlValue @XmlSerialName("content","","") var content: String? = null
    )
