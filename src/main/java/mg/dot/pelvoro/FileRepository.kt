/*
 * Declares the file operations the program reaches through an injected implementation: reading
 * lines or whole text, writing bytes, opening output streams, locating the app's public folder and
 * asking for a save path.
 */
package mg.dot.pelvoro

import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream

// Interface commune de lecture/écriture de fichiers
interface FileRepository {
    suspend fun readFileLines(filePath: String): List<String>
    suspend fun readFileContent(filePath: String): String
    /**
     * Java callers must catch or declare FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    suspend fun getOutputStream(filePath: String): OutputStream

    suspend fun saveFile(filePath: String, data: ByteArray)
    suspend fun saveLocalFile(filePath: String, data: ByteArray)

    suspend fun getAppPublicFolder(): File
    fun getFileName(shortName: String): String

    fun pickSavePath(defaultName: String, title: String): String?
}
