/*
 * Overwrites the current temp file with expanded text and does nothing when none is set.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import java.io.File

internal fun writeExpandedContent(expandedContent: String,currentTempFile: MutableState<File?>){
    currentTempFile.value?.writeText(expandedContent)
}
