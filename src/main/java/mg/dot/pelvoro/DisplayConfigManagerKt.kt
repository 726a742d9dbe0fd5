/*
 * Maps a decoded AppConfigJson onto a new DisplayConfig, copying the theme mode, font size,
 * playlist and the four button colors.
 */
package mg.dot.pelvoro

import mg.dot.pelvoro.config.AppConfigJson
import mg.dot.pelvoro.config.DisplayConfig

// Fonction d'extension commune pour convertir AppConfigJson en DisplayConfig
fun AppConfigJson.toDisplayConfig(defaultConfig: DisplayConfig): DisplayConfig {
    // Fields not listed here take DisplayConfig's constructor defaults.
    return DisplayConfig(
        themeMode = themeMode,
        fontSize = fontSize,
        playlist = playlist,
        buttonContainerColorHex = buttonContainerColorHex,
        buttonContentColorHex = buttonContentColorHex,
        buttonDisabledContainerColorHex = buttonDisabledContainerColorHex,
        buttonDisabledContentColorHex = buttonDisabledContentColorHex
    )
}
