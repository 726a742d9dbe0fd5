package mg.dot.pelvoro.di

import pelvoro.composeapp.generated.resources.Res
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.FileRepository
import org.jetbrains.compose.resources.ExperimentalResourceApi

@OptIn(ExperimentalResourceApi::class)
class DesktopFileRepository : FileRepository {
    override suspend fun getOutputStream(filePath: String): OutputStream {
        val outputFile = File(filePath)
        return outputFile.outputStream()
    }

    override suspend fun readFileLines(filePath: String): List<String> = withContext(
        Dispatchers.IO
    ) {
        try {
            // A path without the prefix is read straight from the file system, and a relative one
            // resolves against the working directory.
            if (!filePath.startsWith("assets://")) {
                return@withContext File(filePath).readLines()
            }

            readAssetFileLines(filePath)
        } catch (e: IOException) {
            throw IOException("Failed to read file or asset '$filePath'")
        }
    }

    override suspend fun readFileContent(filePath: String): String {
        return withContext(Dispatchers.IO) {
            // readLines drops line terminators, so a file holding "a\nb\n" comes back as "a\nb",
            // without the final newline.
            readFileLines(filePath).joinToString("\n") { "$it" }
        }
    }

    /**
     * Reads all lines from a file in the assets folder.
     *
     * @param assetFileName The name of the file to read, including its subdirectories.
     * @return A list of strings, where each string is a line from the asset file.
     */
    @OptIn(ExperimentalResourceApi::class)
    private suspend fun readAssetFileLines(assetFileName: String): List<String> {
        val bytes = try {
            Res.readBytes("files/${assetFileName.removePrefix("assets://")}")
        } catch (e: IOException) {
            println("Could not read /${assetFileName.removePrefix("assets://")}")
            throw IOException("Could not read asset file: $assetFileName", e)
        }
        // Splitting on "\n" alone keeps any "\r" and yields a trailing empty entry, so "a\nb\n"
        // gives ["a", "b", ""].
        return bytes.decodeToString().split("\n")
    }

    override suspend fun saveFile(filePath: String, data: ByteArray) {
        val userHome = System.getProperty("user.home")
        // No parent folders are created here, so "sub/x.bin" fails unless "<home>/sub" already
        // exists.
        val file = File("$userHome/$filePath")
        file.writeBytes(data)
    }

    override suspend fun saveLocalFile(filePath: String, data: ByteArray) {
        val targetFile = File(filePath)
        // Relative paths land under the app folder, e.g. "a/b.txt" becomes
        // "<home>/Documents/Pelvoro/a/b.txt".
        val file = if (targetFile.isAbsolute) targetFile else File(getAppPublicFolder(), filePath)
        
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

    override suspend fun getAppPublicFolder(): File {
        val userHome = System.getProperty("user.home")
        val appDir = File(userHome, "Documents/Pelvoro/")
        if (!appDir.exists()) {
            appDir.mkdirs()
        }
        return appDir
    }

    override fun getFileName(shortName: String): String {
        val userHome = System.getProperty("user.home")
        // Only builds a path string under the home folder; nothing is created or checked.
        return "$userHome/$shortName"
    }

    override fun pickSavePath(defaultName: String, title: String): String? {
        val dialog = java.awt.FileDialog(null as java.awt.Frame?, title, java.awt.FileDialog.SAVE)
        dialog.directory = System.getProperty("user.home")
        dialog.file = defaultName
        // Showing the save dialog blocks until the user confirms or cancels.
        dialog.isVisible = true
        
        return try {
            // A cancelled dialog leaves the file unset, which gives null; dispose runs either way
            // to release the native window.
            if (dialog.directory != null && dialog.file != null) {
                File(dialog.directory, dialog.file).absolutePath
            } else {
                null
            }
        } finally {
            dialog.dispose()
        }
    }
}
