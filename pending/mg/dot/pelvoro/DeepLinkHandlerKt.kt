package mg.dot.pelvoro

import java.io.File

actual fun showPlatformToast(message: String) {
    println("PC Notification: $message")
}

/**
 * Writes under the user's home in a "Pelvoro" folder, replacing any file of the same name; returns
 * the absolute path, or null on any failure.
 */
actual suspend fun saveFileToPlatformStorage(fileName: String, content: String): String? {
    return try {
        val userHome = System.getProperty("user.home")

        val appDir = File(userHome, "Pelvoro")
        // mkdirs result is ignored, so a failed create surfaces later as a writeText exception.
        appDir.mkdirs()

        val file = File(appDir, fileName)

        file.writeText(content)

        file.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
