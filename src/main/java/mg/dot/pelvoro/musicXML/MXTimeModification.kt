package mg.dot.pelvoro.musicXML

import kotlinx.serialization.Serializable
import nl.adaptivity.xmlutil.serialization.XmlElement
import nl.adaptivity.xmlutil.serialization.XmlSerialName

/**
 * Indique le rapport entre les notes réelles (« actual ») d'un tuplet
 * (irrégulier) et les notes normales (« normal »), ainsi que leur type de
 * notation normal value.
 * Par exemple, dans un triplet, 3 notes réelles occupent pour la durée de
 * 2 notes normales. La durée complète du tuplet (les trois notes ici) ne
 * dépend pas du nombre de notes réelles qu'il contient.
 * Le temps modifié est généralement un rapport de 2:3, mais d'autres
 * rapports sont utilisés pour des nolets plus « exotiques ».
 *
 * @property actualNotes Nombre de notes dans le nolet,
 * qu'il faut utiliser pour le calcul avec la balise type.
 * @property normalNotes Nombre de notes d'un nolet quise joue
 * au même endroit que les notes réelles (« actual »).
 * @property normalType Type d'une note normale.
 * @property normalDot Liste des points d'augmentation définis
 * pour la note normale.
 */
@Serializable
@XmlSerialName("time-modification ", "", "")
data class MXTimeModification (

    @XmlElement(true)
    @XmlSerialName("actual-notes", "", "")
    var actualNotes: Int = 0,

    @XmlElement(true)
    @XmlSerialName("normal-notes", "", "")
    var normalNotes: Int = 0,

    @XmlElement(true)
    @XmlSerialName("normal-type", "", "")
    var normalType: String? = "",

    @XmlSerialName("normal-dot", "", "")
    var normalDot: MutableList<String>? = null

)
