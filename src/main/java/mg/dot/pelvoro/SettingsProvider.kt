/*
 * Returns Settings stored in the user Preferences node "mg.dot.pelvoro".
 */
package mg.dot.pelvoro

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences

fun provideSettings(): Settings {
    val prefs = Preferences.userRoot().node("mg.dot.pelvoro")
    return PreferencesSettings(prefs)
}
