/*
 * Holds the display settings as an observable state flow. Construction starts a background load of
 * the bundled JSON configuration, then lays the values saved in the key-value settings over it.
 * Each update method writes the setting first and then changes the state, so the saved choice wins
 * on the next load. resetToDefault clears the six saved keys and reruns the load. Readers see the
 * DisplayConfig defaults until that background load finishes.
 */
package mg.dot.pelvoro

import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import mg.dot.pelvoro.config.AppConfigJson
import mg.dot.pelvoro.config.DisplayConfig

class DisplayConfigManager(
    private val fileRepository: FileRepository,
    private val settings: Settings
) {

    private val _displayConfig = MutableStateFlow(DisplayConfig())
    val displayConfig: StateFlow<DisplayConfig> = _displayConfig.asStateFlow()
    private val configScope = CoroutineScope(Dispatchers.Default)

    init {
        // Démarrage : Charge JSON puis applique les Settings
        loadInitialConfig()
    }

    /**
     * 2. CHARGEMENT INITIAL ASYNCHRONE
     */
    private fun loadInitialConfig() {
        // Runs on Dispatchers.Default, so the constructor returns before the file is read. The
        // JSON step replaces the state first, then the settings step reads it back as its fallback
        // values. Example: with no saved fontSize, getFloat returns the JSON value; with 18 saved,
        // 18 wins.
        configScope.launch {
            loadConfigFromFile("assets://config.json")
            _displayConfig.update { jsonConfig ->
                val finalTheme = settings.getString("themeMode", jsonConfig.themeMode)
                val finalFontSize = settings.getFloat("fontSize", jsonConfig.fontSize)
                val pBlue = settings.getString("primaryBlueHex", jsonConfig.primaryBlueHex)
                val aYellow = settings.getString("accentYellowHex", jsonConfig.accentYellowHex)
                val aGreen = settings.getString("accentGreenHex", jsonConfig.accentGreenHex)
                val aPink = settings.getString("accentPinkHex", jsonConfig.accentPinkHex)

                jsonConfig.copy(
                    themeMode = finalTheme,
                    fontSize = finalFontSize,
                    primaryBlueHex = pBlue,
                    accentYellowHex = aYellow,
                    accentGreenHex = aGreen,
                    accentPinkHex = aPink
                )
            }
        }
    }

    /**
     * Any key is written to settings, but only the four listed color keys change the state; a key
     * such as "accentRedHex" is saved while the flow stays as it was.
     */
    fun updateCustomColor(key: String, hexValue: String) {
        settings.putString(key, hexValue)

        _displayConfig.update { current ->
            when (key) {
                "primaryBlueHex" -> current.copy(primaryBlueHex = hexValue)
                "accentGreenHex" -> current.copy(accentGreenHex = hexValue)
                "accentYellowHex" -> current.copy(accentYellowHex = hexValue)
                "accentPinkHex" -> current.copy(accentPinkHex = hexValue)
                else -> current
            }
        }
    }

    /**
     * 3. CHARGEMENT JSON (Utilise FileRepository)
     */
    suspend fun loadConfigFromFile(filePath: String) {
        try {
            // A failure to read or decode is logged and leaves the state unchanged, so the
            // settings step then lays over the previous values.
            val jsonString = fileRepository.readFileContent(filePath)
            val appConfigJson = Json.decodeFromString<AppConfigJson>(jsonString)

            // Conversion du type JSON vers DisplayConfig avec la fonction d'extension commune.
            _displayConfig.update { appConfigJson.toDisplayConfig(it) }

        } catch (e: Exception) {
            println("DisplayConfigManager Error 22: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 4. MISES À JOUR
     */
    fun updateThemeMode(themeMode: String) {
        settings.putString("themeMode", themeMode)
        _displayConfig.update { it.copy(themeMode = themeMode) }
    }

    fun updateFontSize(fontSize: Float) {
        settings.putFloat("fontSize", fontSize)
        _displayConfig.update { it.copy(fontSize = fontSize) }
    }

    fun resetToDefault() {
        try {
            settings.remove("themeMode")
            settings.remove("fontSize")
            settings.remove("primaryBlueHex")
            settings.remove("accentYellowHex")
            settings.remove("accentGreenHex")
            settings.remove("accentPinkHex")
            // The keys are removed before the reload, so each settings lookup falls back to the
            // JSON value. The try covers only these synchronous calls; load errors are handled
            // inside the coroutine.
            loadInitialConfig()
        } catch (e: Exception) {
            println("Erreur lors de la réinitialisation : ${e.message}")
        }
    }
}
