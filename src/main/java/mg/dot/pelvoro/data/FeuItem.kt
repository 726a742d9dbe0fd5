/*
 * Serializable record pairing a numeric id with a file name, a title and a path string.
 */
package mg.dot.pelvoro.data

import kotlinx.serialization.Serializable

@Serializable
data class FeuItem(
    val id : Int,
    val fileName : String,
    val title : String,
    val path : String
)
