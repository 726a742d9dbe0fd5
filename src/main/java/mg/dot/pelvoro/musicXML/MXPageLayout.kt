/*
 * Models a MusicXML page layout for xmlutil serialization, with optional margins, page height and
 * page width stored as child elements.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every field defaults to null, so input that lacks one of these elements still decodes.
 */
@Serializable
@XmlSerialName("page-layout ", "", "")
data class MXPageLayout (
    @XmlElement(true)
    @XmlSerialName("page-margins", "", "")
    var pageMargins : MXPageMargins? = null,
    @XmlElement(true)
    @XmlSerialName("page-height", "", "")
    var pageHeight : Float? = null,
    @XmlElement(true)
    @XmlSerialName("page-width", "", "")
    var pageWidth : Float? = null,
    ) {

}
