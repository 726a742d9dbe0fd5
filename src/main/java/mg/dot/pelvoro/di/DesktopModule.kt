/*
 * Declares the Koin modules for the desktop build. One supplies the app configuration, and the
 * other binds the desktop file repository and a Preferences-backed settings store, each as a
 * single shared instance.
 */
package mg.dot.pelvoro.di

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences
import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.config.AppConfig
import org.koin.core.module.Module
import org.koin.dsl.module

val desktopModule: Module =
        module {
            single<AppConfig> { AppConfig("C", "C") }
        }

val platformModule: Module = module {
        single<FileRepository> { DesktopFileRepository() }
        single<Settings> {
            // Settings persist in the per-user Java Preferences store under the "mg.dot.pelvoro"
            // node.
            val preferences = java.util.prefs.Preferences.userRoot().node("mg.dot.pelvoro")
            PreferencesSettings(preferences)
        }
    }
