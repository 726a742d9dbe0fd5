/*
 * Persists the last used directory and the window size and position in a key-value settings store,
 * with a default for any key not yet saved. Window state round-trips through saveWindowState and
 * loadWindowState, which map WindowState to and from four separate integer keys.
 */
package mg.dot.pelvoro

import com.russhwolf.settings.Settings

class SaveSettings {
    /**
     * The app's preferences store (provideSettings), so values persist across runs.
     */
    val settings: Settings = provideSettings()
    /**
     * Returns "/" until a directory has been saved.
     */
    fun loadLastUsedDir(): String = settings.getString("last_dir", "/")
    fun saveLastUsedDir(lastDir: String) {
        settings.putString("last_dir", lastDir)
    }
    fun saveWindowBounds(width: Int, height : Int, x: Int, y: Int) {
        settings.putInt("window_width", width)
        settings.putInt("window_height", height)
        settings.putInt("window_x", x)
        settings.putInt("window_y", y)
    }
    /**
     * Order is width, height, x, y; each key falls back on its own, so a store missing only
     * "window_x" yields x = 100.
     */
    fun loadWindowBounds(): List<Int> = listOf(
        settings.getInt("window_width", 800),
        settings.getInt("window_height", 600),
        settings.getInt("window_x", 100),
        settings.getInt("window_y", 100)
    )
    fun loadWindowState(): WindowState {
        // Indexes rely on the width, height, x, y order built by loadWindowBounds.
        val loadWindow = loadWindowBounds()
        return WindowState(
            width = loadWindow[0],
            height = loadWindow[1],
            x = loadWindow[2],
            y = loadWindow[3]
        )
    }
    fun saveWindowState(state: WindowState) {
        saveWindowBounds(
            width = state.width,
            height = state.height,
            x = state.x,
            y = state.y
        )
    }

    fun setScreenOrientation(key: String) {
    }

}

/** Saved window bounds in pixels, as read and written by SaveSettings. */
data class WindowState(val width: Int, val height: Int, val x: Int, val y: Int)
