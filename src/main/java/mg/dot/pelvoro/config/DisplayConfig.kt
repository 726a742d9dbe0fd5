/*
 * Holds display settings (theme mode, font size, a playlist of strings and hex colour strings) in
 * one serializable data class whose defaults fill in any field missing from the input.
 */
package mg.dot.pelvoro.config

import kotlinx.serialization.Serializable

/**
 * Colours are kept as raw hex text, with both six- and eight-digit forms among the defaults, and
 * this class does not parse them.
 */
@Serializable

data class DisplayConfig(
    val themeMode: String = "LIGHT",
    val fontSize: Float = 14f,
    val playlist: List<String> = emptyList(),
    
    // Palette
    val primaryBlueHex: String = "#5061FF",
    val accentYellowHex: String = "#FFFFFA54",
    val accentGreenHex: String = "#3EFF96",
    val accentPinkHex: String = "#FFFF4FA8",
    
    // UI Boutons
    val buttonContainerColorHex: String = "#737EFC",
    val buttonContentColorHex: String = "#FFFFFF",
    
    // Etats desactives
    val buttonDisabledContainerColorHex: String = "#CCCCCC",
    val buttonDisabledContentColorHex: String = "#888888"
)
