/*
 * Result of getN: two voices' notes and markers, with voiceFirst flipped on a swap.
 */
package mg.dot.pelvoro.musicXML

data class VoiceOrder(
    val voiceMin: Int = 1,
    val voiceFirst: Int = 0,
    val noteOne: String = "",
    val noteTwo: String = "",
    val markerOne: String = "",
    val markerTwo: String = "",
)
