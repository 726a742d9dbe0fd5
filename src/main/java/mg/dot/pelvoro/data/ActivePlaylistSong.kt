package mg.dot.pelvoro.data

/**
 * Représente un chant spécifique à l'intérieur d'une playlist,
 * avec la liste des couplets sélectionnés par l'utilisateur.
 */
data class ActivePlaylistSong(
    val path: String,
    val stanzas: List<Int>,
)
