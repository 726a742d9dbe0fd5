package mg.dot.pelvoro.data

import kotlinx.serialization.Serializable

/**
 * @param playlist liste de { "<clé>": [ ... ] }
 */
@Serializable
data class PlaylistsFile(
    val playlist: List<Map<String, List<PlaylistSongEntry>>>
)
