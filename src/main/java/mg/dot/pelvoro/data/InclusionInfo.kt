package mg.dot.pelvoro.data

/**
 * Private at top level, so only code in this same file can reference it.
 */
private data class InclusionInfo(
    val order: Int,
    val targetFileName: String,
    val exclusions: List<String>
)
