/*
 * Serializable record of one playlist song: id, chant, path and selected stanza numbers.
 */
package mg.dot.pelvoro.data

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistSongEntry(
    val id: Int,
    val chant: String,
    val path: String,
    val stanzas: List<Int>
)
