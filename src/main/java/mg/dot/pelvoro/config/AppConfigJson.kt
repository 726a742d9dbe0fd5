/*
 * Holds app settings decoded from JSON; only themeMode and fontSize may be absent, and the button
 * colors stay raw strings.
 */
package mg.dot.pelvoro.config

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigJson(
    val themeMode: String = "SYSTEM",
    val fontSize: Float = 16f,
    val playlist: List<String>,

    val buttonContainerColorHex: String,
    val buttonContentColorHex: String,
    val buttonDisabledContainerColorHex: String,
    val buttonDisabledContentColorHex: String,
)
