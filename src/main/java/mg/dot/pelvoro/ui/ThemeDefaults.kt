package mg.dot.pelvoro.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.config.DisplayConfig

object ThemeDefaults {
    /**
     * Couleurs disponibles pour la palette des paramètres.
     */
    val availableColors = listOf(
        "#5061FF", "#FFD662", "#3EFF96", "#FF4FA8", "#FF1744",

        "#FF8C42", // orange chaud
        "#FFC857", // jaune or doux
        "#6BCB77", // vert menthe dynamique
        "#00C2A8", // turquoise
        "#4D96FF", // bleu moderne
        "#422057", // violet profond
        "#D65DB1", // rose magenta
        "#7B61FF", // violet électrique
        "#00B8D9", // cyan lumineux
        "#009688", // vert teal
        "#8BC34A", // vert lime
        "#795548", // brun chaud (earthy)
        "#607D8B", // gris bleuté
        "#E91E63", // rose vif
        "#1A1A1A"  // quasi noir
    )

    /**
     * These two colours serve both as backgrounds and as the matching "on" content colours in the
     * opposite scheme.
     */
    val LightBackground = Color(0xFFF9F9FB)
    val DarkBackground = Color(0xFF121214)
    /**
     * Schémas de couleurs clair et sombre construits à partir de la configuration.
     */
    fun getSelectedThemeColors(config: DisplayConfig): Pair<ColorScheme, ColorScheme> {
        // Each colour falls back to its default when the configured hex string cannot be turned
        // into a colour; the defaults match the first four entries of availableColors.
        val primaryBlue = config.primaryBlueHex.toColorOrDefault(Color(0xFF5061FF))
        val accentYellow = config.accentYellowHex.toColorOrDefault(Color(0xFFFFD662))
        val accentGreen = config.accentGreenHex.toColorOrDefault(Color(0xFF3EFF96))
        val accentPink = config.accentPinkHex.toColorOrDefault(Color(0xFFFF4FA8))

        // In the light scheme the accent colours are drawn at 85% alpha, so over the light
        // background they look slightly softer than the full-strength colours used in the dark
        // scheme.
        val lightScheme = lightColorScheme(
            primary = primaryBlue.copy(alpha = 0.85f),
            onPrimary = LightBackground,

            secondary = accentGreen.copy(alpha = 0.85f),
            onSecondary = DarkBackground,
            secondaryContainer = accentGreen.copy(alpha = 0.85f),
            onSecondaryContainer = DarkBackground,

            tertiary = accentYellow.copy(alpha = 0.85f),
            onTertiary = DarkBackground,

            background = LightBackground,
            surface = LightBackground,

            error = accentPink.copy(alpha = 0.85f),
            onError = LightBackground
        )

        // Dark text on the green secondary container is kept here as well, while onSecondary
        // switches to the light colour.
        val darkScheme = darkColorScheme(
            primary = primaryBlue,
            onPrimary = LightBackground,

            secondary = accentGreen,
            onSecondary = LightBackground,
            secondaryContainer = accentGreen,
            onSecondaryContainer = DarkBackground,

            tertiary = accentYellow,
            onTertiary = DarkBackground,

            background = DarkBackground,
            onBackground = LightBackground,
            surface = Color(0xFF1E1E24),
            onSurface = LightBackground,

            error = accentPink,
            onError = LightBackground
        )

        // The light scheme comes first and the dark one second; callers destructure the pair in
        // that order.
        return lightScheme to darkScheme
    }
}

/** "#RRGGBB" or "#AARRGGBB" to a Color; [default] when the string does not parse. */
fun String.toColorOrDefault(default: Color): Color {
    val hex = removePrefix("#")
    val argb = when (hex.length) {
        6 -> hex.toLongOrNull(16)?.or(0xFF000000L)
        8 -> hex.toLongOrNull(16)
        else -> null
    } ?: return default
    return Color(argb.toInt())
}

/** Material 3 theme of the program: colours of [ThemeDefaults] chosen by themeMode, body text at fontSize. */
@Composable
fun PelvoroTheme(config: DisplayConfig, content: @Composable () -> Unit) {
    val (lightScheme, darkScheme) = ThemeDefaults.getSelectedThemeColors(config)
    val dark = when (config.themeMode.uppercase()) {
        "DARK" -> true
        "LIGHT" -> false
        else -> isSystemInDarkTheme()
    }
    val base = Typography()
    val typography = base.copy(
        bodyLarge = base.bodyLarge.copy(fontSize = (config.fontSize + 2).sp),
        bodyMedium = base.bodyMedium.copy(fontSize = config.fontSize.sp),
        bodySmall = base.bodySmall.copy(fontSize = (config.fontSize - 2).sp)
    )
    MaterialTheme(colorScheme = if (dark) darkScheme else lightScheme, typography = typography, content = content)
}
