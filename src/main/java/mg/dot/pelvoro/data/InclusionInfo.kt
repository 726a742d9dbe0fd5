package mg.dot.pelvoro.data

/**
 * Internal to the module; read by the inclusion parsing in CombinedList.kt.
 */
internal data class InclusionInfo(
    val order: Int,
    val targetFileName: String,
    val exclusions: List<String>
)
