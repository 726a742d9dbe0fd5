package mg.dot.pelvoro.viewmodel

/**
 * gridIndex is nullable but defaults to 0, so null has to be passed explicitly.
 */
data class MidiMarkers(
    val timestamp: Long,
    val gridIndex: Int? = 0,
    val template: String,
    val lastCallerMarker: Int,
    val marker: List<String>,
    val noteBefore: String,
    val separat: String,
    val note: String,
    // End column of a rit./rall. span (set by SharedScreenModel.updateAndFinalizeMidiData).
    val targetIndex: Int? = null,
)
