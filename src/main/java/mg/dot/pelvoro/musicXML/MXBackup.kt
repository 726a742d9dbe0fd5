/*
 * Maps an unqualified MusicXML backup element through xmlutil serialization; its duration child
 * stays null when absent.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

@Serializable
@XmlSerialName("backup", "", "")
data class MXBackup(

    @XmlElement
    @XmlSerialName("duration", "", "")
    var duration: Int? = null,

)
