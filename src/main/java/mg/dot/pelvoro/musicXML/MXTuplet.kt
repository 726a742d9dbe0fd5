package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/*  <!ELEMENT tuplet (tuplet-actual?, tuplet-normal?)>
    <!ATTLIST tuplet
        type %start-stop; #REQUIRED
        number NMTOKEN #IMPLIED
        bracket (yes | no) #IMPLIED
        show-number (actual | both | none) #IMPLIED
        show-type (actual | both | none) #IMPLIED
        %line-shape;
        %position;
        %placement;
        %relative-position;
        %default-position;
    >
 */
@Serializable
internal data class MXTuplet(
    @XmlElement
    @XmlSerialName("tuplet-actual", "", "")
    var tupletActual: MXTupletPortion? = null,
    @XmlElement
    @XmlSerialName("tuplet-normal")
    var tupletNormal: MXTupletPortion? = null,
    var type: String,
    var number: Int?,
    var bracket: String?,
    @XmlSerialName("show-tuplet")
    var showTuplet: String?,
    @XmlSerialName("show-number")
    var showNumber: String?,
    @XmlSerialName("show-type")
    var showType: String?,
    var id: String?,
    @XmlSerialName("default-x")
    var defaultX: Int = 0,
    @XmlSerialName("default-y")
    var defaultY: Int = 0,
    @XmlSerialName("relative-x")
    var relativeX: Int = 0,
    @XmlSerialName("relative-y")
    var relativeY: Int = 0,
    var placement: String?,
    @XmlSerialName("line-shape")
    var lineShape: String?,
    
)
