package mg.dot.pelvoro

import kotlinx.serialization.Serializable

/**
 * Modèle de sérialisation de la configuration
 */
@Serializable
data class AppConfigJson(
    val themeMode: String? = null,
    val fontSize: Float? = null,

    val playlist: List<String>? = null,

    // Couleurs de boutons (hexadécimal)
    val buttonContainerColorHex: String? = null,
    val buttonContentColorHex: String? = null,
    val buttonDisabledContainerColorHex: String? = null,
    val buttonDisabledContentColorHex: String? = null
)
