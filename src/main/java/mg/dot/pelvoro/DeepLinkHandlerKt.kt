package mg.dot.pelvoro

import java.io.File

fun showPlatformToast(message: String) {
    println("PC Notification: $message")
}

/**
 * Writes into the app folder (~/Documents/Pelvoro, the folder the drawer lists), replacing any file of the same name; returns
 * the absolute path, or null on any failure.
 */
suspend fun saveFileToPlatformStorage(fileName: String, content: String): String? {
    return try {
        val userHome = System.getProperty("user.home")

        val appDir = File(userHome, "Documents/Pelvoro")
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
