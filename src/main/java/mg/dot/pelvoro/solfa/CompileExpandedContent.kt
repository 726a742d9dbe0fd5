/*
 * Compiles expanded text under the temp file's path, logs that path and marks the file for
 * deletion at JVM exit.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import java.io.File
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

internal fun compileExpandedContent(solfaScreenModel: SolfaScreenModel,expandedContent: String,currentTempFile: MutableState<File?>){
    // Throws when currentTempFile is null.
    solfaScreenModel.justCompile(
        path = currentTempFile.value!!.absolutePath,
        content = expandedContent
    )
    println("Compilation  : ${currentTempFile.value?.absolutePath}")
    currentTempFile.value?.deleteOnExit()
}
