/*
 * Expands inclusions in the editor text relative to sourcePath, writes the result to a temp file
 * in the system temp directory and compiles it on the main dispatcher. The temp file is kept in
 * currentTempFile and reused across calls while it still exists.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

internal suspend fun expandAndCompile(sourcePath: String,
                      solfaScreenModel: SolfaScreenModel,
                      fileName: String,
                      codeContent: String,
                      currentTempFile: MutableState<File?>) {
    try {
        val expandedContent = expandInclusions(
            content = codeContent,
            currentFilePath = sourcePath,
            fileRepository = solfaScreenModel.fileRepository
        )

        // Reuse the temp file while it still exists, otherwise create a new one
        if (currentTempFile.value == null || !currentTempFile.value!!.exists()) {
            val tempDir = System.getProperty("java.io.tmpdir")
            // The file is named by fileName alone, so calls with the same name target the same
            // path.
            currentTempFile.value = File(tempDir, fileName)


            currentTempFile.value?.deleteOnExit()
        }
        withContext(Dispatchers.IO){
            writeExpandedContent(expandedContent,currentTempFile)
        }
        withContext(Dispatchers.Main){
            compileExpandedContent(solfaScreenModel,expandedContent,currentTempFile)
        }
    } catch (e: Exception) {
        // Failures from expansion, writing or compiling are printed and not rethrown.
        e.printStackTrace()
    }
}
