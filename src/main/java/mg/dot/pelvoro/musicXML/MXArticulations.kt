/*
 * Maps an XML "articulations" element to Kotlin through kotlinx.serialization and xmlutil, with
 * one nullable property per possible child element. When the element is read, any child that is
 * absent leaves its property at its default of null.
 */
package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Every name is given with an empty namespace and prefix, so the elements carry no namespace.
 * Properties with multi-word names get explicit hyphenated element names, and the rest use the
 * property name itself. Every property shares the MXAccent type except otherArticulation.
 */
@Serializable
@XmlSerialName("articulations", "", "")
data class MXArticulations(
    @XmlElement
    var accent: MXAccent? = null,
    @XmlElement
    @XmlSerialName("strong-accent", "", "")
    var strongAccent: MXAccent? = null,
    @XmlElement
    var staccato: MXAccent? = null,
    @XmlElement
    var tenuto: MXAccent? = null,
    @XmlElement
    @XmlSerialName("detached-legato", "", "")
    var detachedLegato: MXAccent? = null,
    @XmlElement
    var staccatissimo: MXAccent? = null,
    @XmlElement
    var spiccato: MXAccent? = null,
    @XmlElement
    var scoop: MXAccent? = null,
    @XmlElement
    var plop: MXAccent? = null,
    @XmlElement
    var doit: MXAccent? = null,
    @XmlElement
    var falloff: MXAccent? = null,
    @XmlElement
    @XmlSerialName("breath-mark", "", "")
    var breathMark: MXAccent? = null,
    @XmlElement
    var caesura: MXAccent? = null,
    @XmlElement
    var stress: MXAccent? = null,
    @XmlElement
    var unstress: MXAccent? = null,
    @XmlElement
    @XmlSerialName("soft-accent", "", "")
    var softAccent: MXAccent? = null,
    @XmlElement
    @XmlSerialName("other-articulation", "", "")
    var otherArticulation: MXOtherArticulation? = null,
)
