/*
 * Lists time signatures as pairs of a signature string, such as "3/4", and a French description of
 * the music styles written in it.
 */
@file:JvmName("PartitionMetadataKt")

package mg.dot.pelvoro.viewmodel

val measureOptions = listOf(
    "2/4" to "Marches, polkas, chants folkloriques",
    "4/4" to "Gospel, louange, hymnes, jazz, classique",
    "3/4" to "Valse, hymnes, chorals, classique",
    "6/8" to "Ballades, gospel, traditionnelle",
    "9/4" to "Œuvres spéciales, contemporain",
    "2/2" to "Chorals, hymnes, musique sacrée",
    "3/2" to "Hymnes classiques, chorals lents",
    "12/8" to "Blues, gospel, soul, slow"
)
