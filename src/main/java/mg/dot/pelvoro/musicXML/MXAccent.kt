/*
 * Describes an accent mark for kotlinx.serialization with xmlutil, so the class can be read from
 * and written to XML under the name accent. Each annotated property takes the kebab-case name
 * given in its XmlSerialName, and color keeps its own property name.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every property is a nullable String that defaults to null. Entries missing from the input stay
 * null, and numeric values such as default-x or font-size are kept as unparsed text.
 */
@Serializable
@XmlSerialName("accent","","")
data class MXAccent(
    var color:String?=null,
    @XmlSerialName("default-x","","")
    var defaultX:String?=null,
    @XmlSerialName("default-y","","")
    var defaultY:String?=null,
    @XmlSerialName("font-family","","")
    var fontFamily:String?=null,
    @XmlSerialName("font-size","","")
    var fontSize:String?=null,
    @XmlSerialName("font-style","","")
    var fontStyle:String?=null,
    @XmlSerialName("font-weight","","")
    var fontWeight:String?=null,
    @XmlSerialName("placement","","")
    var placement:String?=null,
    @XmlSerialName("relative-x","","")
    var relativeX:String?=null,
    @XmlSerialName("relative-y","","")
    var relativeY:String?=null,
    @XmlSerialName("line-type","","")
    var lineType:String?=null,
    @XmlSerialName("line-length","","")
    var lineLength:String?=null,
    @XmlSerialName("line-shape","","")
    var lineShape:String?=null,
    @XmlSerialName("dash-length","","")
    var dashLength:String?=null,
    @XmlSerialName("space-length","","")
    var spaceLength:String?=null
)
