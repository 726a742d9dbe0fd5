/*
 * Serializable wrapper holding the list of FeuItem entries, for encoding and decoding with
 * kotlinx.serialization.
 */
package mg.dot.pelvoro.data

import kotlinx.serialization.Serializable

@Serializable
data class FeuIndex(
    val internalFeu : List<FeuItem>
)
