package mg.dot.pelvoro.midi

import com.russhwolf.settings.Settings
import mg.dot.pelvoro.provideSettings
import kotlin.math.abs

/**
 * Enum representing musical dynamic levels.
 * Each dynamic has a target velocity, a human-readable label,
 * and a default multiplicative factor.
 */
enum class Dynamic(
    val velocity: Int,
    val label: String,
    val defaultFactor: Float
) {
    PPP(16, "ppp", 0.60f),
    PP(32, "pp", 0.70f),
    P(48, "p", 0.80f),
    MP(64, "mp", 0.90f),
    ZERO(72, "z", 1.00f),
    MF(80, "mf", 1.10f),
    F(96, "f", 1.20f),
    FF(112, "ff", 1.30f),
    FFF(127, "fff", 1.40f);

    // We use our unified settings provider
    private val settings: Settings = provideSettings()

    /**
     * The user-assigned factor for this dynamic.
     * Loaded once from Settings and persisted on every change.
     */
    var savedFactor: Float = settings.getFloat("dynamic_${this.name.lowercase()}", defaultFactor)
        set(value) {
            field = value
            // The key is built from the enum name, not the label, so renaming a constant orphans
            // its stored factor.
            settings.putFloat("dynamic_${this.name.lowercase()}", value)
        }

    companion object {
        // Separate settings object to hold the ON/OFF switch
        private val prefs: Settings = provideSettings()

        /**
         * The global ON/OFF switch for the Dynamics feature.
         * If false, every dynamic uses a neutral factor of 1.0.
         */
        var isGloballyEnabled: Boolean = prefs.getBoolean("dynamics_enabled", true)
            set(value) {
                field = value
                prefs.putBoolean("dynamics_enabled", value)
            }

        /**
         * Returns the Dynamic whose velocity is closest to the given MIDI velocity.
         */
        fun fromVelocity(v: Int): Dynamic {
            // Ties go to the first entry in declaration order, so a velocity of 24 (8 from PPP and
            // PP) yields PPP. Entries is never empty, so the MF fallback is never reached.
            return entries.minByOrNull { abs(it.velocity - v) } ?: Dynamic.MF
        }

        /**
         * Reset all dynamic factors to their default values.
         */
        fun resetToDefaults() {
            // Each assignment runs the setter, so every default is written back to Settings, not
            // just held in memory.
            entries.forEach { it.savedFactor = it.defaultFactor }
        }

        fun fromLabel(label: String): Dynamic? {
            // Matching is case-insensitive and ignores surrounding whitespace, so " MF " finds MF;
            // an unknown label returns null.
            val cleanedLabel = label.trim().lowercase()
            return entries.find { it.label == cleanedLabel }
        }
    }

    /**
     * Returns the active multiplication factor.
     * If the global switch is OFF, it returns 1.0 (neutral).
     */
    // The saved factor is kept while disabled, so switching back on restores the user's values.
    val factor: Float get() = if (isGloballyEnabled) savedFactor else 1.0f
}
