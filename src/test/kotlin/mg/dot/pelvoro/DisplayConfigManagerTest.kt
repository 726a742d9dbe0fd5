/*
 * Checks DisplayConfigManager against a Java Preferences node of its own. The bundled JSON config
 * supplies the playlist, font size and colors, and a stored themeMode overrides it. Updates are
 * written back to the node, and resetToDefault drops the stored keys. Each test seeds the node
 * before building the manager, then waits on displayConfig for the stored theme, because loading
 * finishes in the background.
 */
package mg.dot.pelvoro

import com.russhwolf.settings.PreferencesSettings
import java.util.prefs.Preferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mg.dot.pelvoro.di.DesktopFileRepository
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DisplayConfigManagerTest {
    /**
     * A node of its own under the user root; clear removes it after each test, so each test starts
     * with no stored keys.
     */
    private val node = Preferences.userRoot().node("mg.dot.pelvoro.test.display")
    private val settings = PreferencesSettings(node)

    @AfterEach
    fun clear() = node.removeNode()

    @Test
    fun bundledConfigJsonIsLoadedAndStoredSettingsOverrideIt() = runBlocking {
        settings.putString("themeMode", "DARK")
        val manager = DisplayConfigManager(DesktopFileRepository(), settings)
        // The stored theme is applied last, once the JSON file has been read.
        val config = withTimeout(10_000) { manager.displayConfig.first { it.themeMode == "DARK" } }
        assertEquals(listOf("assets://ews-77.txt"), config.playlist)
        assertEquals(16f, config.fontSize)
        assertEquals("#737EFC", config.buttonContainerColorHex)
    }

    @Test
    fun updatesArePersistedAndResetRestoresTheFileValues() = runBlocking {
        settings.putString("themeMode", "DARK")
        val manager = DisplayConfigManager(DesktopFileRepository(), settings)
        // The stored settings are applied last: once the stored theme shows, loading is over.
        withTimeout(10_000) { manager.displayConfig.first { it.themeMode == "DARK" } }
        manager.updateFontSize(22f)
        manager.updateCustomColor("accentPinkHex", "#FF0000")
        // A key the manager does not know; nothing is asserted about it, but an exception here
        // would still fail the test.
        manager.updateCustomColor("unknownKey", "#00FF00")
        assertEquals(22f, manager.displayConfig.value.fontSize)
        assertEquals("#FF0000", manager.displayConfig.value.accentPinkHex)
        assertEquals(22f, settings.getFloat("fontSize", 0f))
        manager.resetToDefault()
        // Waits for the reset to show: 16f is the JSON file's font size, so the 22f set above must
        // have been replaced.
        val reset = withTimeout(10_000) { manager.displayConfig.first { it.fontSize == 16f } }
        assertEquals("LIGHT", reset.themeMode)
        assertEquals(null, settings.getStringOrNull("accentPinkHex"))
    }
}
