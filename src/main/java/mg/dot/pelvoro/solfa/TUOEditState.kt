package mg.dot.pelvoro.solfa

/**
 * Holds all editing state for a single TUO
 */
data class TUOEditState(
    val tuoIndex: Int,
    val notesByVoice: Map<Int, String> = emptyMap(),
    val originalNotes: Map<Int, String> = emptyMap(),
    val lyricsByStanza: Map<Int, String> = mutableMapOf(),
    val originalLyricsByStanza: Map<Int, String> = mutableMapOf(),
    val templateFragment: String = "",
    val marker: String = "",
    val silentDuration: String = "-1",
    val originalSep: String = " ",
    val sep: String = " "
)
