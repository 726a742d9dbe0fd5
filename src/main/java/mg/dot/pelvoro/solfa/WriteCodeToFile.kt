/*
 * Overwrites externalFile with the current editor text, encoded as UTF-8.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import java.io.File

internal fun writeCodeToFile(externalFile:File, codeContent:MutableState<String>){
    externalFile.writeText(codeContent.value)
}
