package mg.dot.pelvoro

import java.io.File
import java.util.Locale

class DesktopPathValidator : PathValidator {
    // On récupère le dossier temporaire de MACHINE (ex: C:\Users\X\AppData\Local\Temp)
    private val systemTmpDir by lazy {
        try {
            // Lowercased once so the substring test in isRestrictedPath matches regardless of
            // drive-letter case.
            File(System.getProperty("java.io.tmpdir")).absolutePath.lowercase(Locale.ROOT)
        } catch (e: Exception) {
            "/tmp"
        }
    }

    /**
     * Empty paths count as restricted; any path containing the temp dir, "/tmp/", "_tmp" or
     * "assets" anywhere is restricted too.
     */
    override fun isRestrictedPath(path: String): Boolean {
        if (path.isEmpty()) return true

        // On passe tout en minuscules pour ignorer les problèmes de "C:" vs "c:" (Windows)
        val lowerPath = path.lowercase(Locale.ROOT)

        // 1. VÉRIFICATION SPÉCIFIQUE DU TMP SYSTÈME
        // On vérifie si le chemin contient le dossier temp de la machine OU le pattern générique
        val isInSystemTmp = lowerPath.contains(systemTmpDir)
        val isOtherRestricted = lowerPath.contains("/tmp/") || lowerPath.contains("_tmp") || lowerPath.contains("assets")

        return isInSystemTmp || isOtherRestricted
    }
}
