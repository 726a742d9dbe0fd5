@file:JvmName("AppConfigJsonKt")

package mg.dot.pelvoro.config

// Parameters not passed here keep DisplayConfig's defaults
fun AppConfigJson.toDisplayConfig() =
    DisplayConfig(
        themeMode = themeMode.uppercase(),
        fontSize = fontSize,
        playlist = playlist,

        buttonContainerColorHex = buttonContainerColorHex,
        buttonContentColorHex = buttonContentColorHex,
        buttonDisabledContainerColorHex = buttonDisabledContainerColorHex,
        buttonDisabledContentColorHex = buttonDisabledContentColorHex
    )
