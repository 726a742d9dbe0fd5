package mg.dot.pelvoro.config

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails unless each key is present.
 */
@Serializable
data class AppConfig(
    // The key to which transposition is done
    val transposeto: String,
    // The key the input is treated as being written in
    val transposeasif: String
)
