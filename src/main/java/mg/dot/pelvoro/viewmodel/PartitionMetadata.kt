package mg.dot.pelvoro.viewmodel

/**
 * Métadonnées d'une partition.
 */
data class PartitionMetadata(
    val title: String,
    val author: String,
    val composer: String,
    val rhythm: String,
    val measure: String,
    val url: String,
    val key: String,
    val language: String,
)
