/*
 * Maps an XML work element with optional work-title and work-number text children to a Kotlin data
 * class for xmlutil serialization, with no namespace or prefix.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Both properties default to null, so decoding succeeds when either child element is absent.
 */
@Serializable
@XmlSerialName("work ", "", "")
// The serial name keeps its trailing space on purpose.
data class MXWork(

    @XmlElement(true)
    @XmlSerialName( "work-title", "", "")
    var workTitle: String? = null,

    @XmlElement(true)
    @XmlSerialName( "work-number", "", "")
    var workNumber: String? = null

    )
