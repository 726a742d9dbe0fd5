/*
 * Shows an editable text view of the current song source. It reads the path, content and title
 * from SharedScreenModel and keeps a local copy of the text that the user edits, marking the title
 * with an asterisk once the copy differs. A back press leaves source mode while the editor is
 * shown. A save launcher writes the edited text to a chosen path and then reloads it through
 * SolfaScreenModel.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.internal.BackHandler
import kotlinx.coroutines.launch
import mg.dot.pelvoro.getPathValidator
import mg.dot.pelvoro.ui.rememberFileSaveLauncher
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

@Composable
fun EditSourceCompose(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel
) {
    // This one snapshot controls both the back handling and whether the card is drawn.
    val isEditorVisible = sharedScreenModel.sourceModeState.value
    BackHandler(isEditorVisible) {
        sharedScreenModel.toggleSourceMode()
    }
    var sourcePath = sharedScreenModel.activeFilePath.value
    var sourceContent = sharedScreenModel.fileContent.value ?: ""
    var sourceTitle = sharedScreenModel.songTitle.value
    val fileNam = sourcePath.substringAfterLast('/').substringAfterLast(':')
    // Keyed on the file name, so when the name changes this resets to the current path, even if
    // that path is temporary.
    var originalPath by remember(fileNam) { mutableStateOf(sourcePath) }
    LaunchedEffect(sourcePath) {
        // Temporary files never replace the remembered original path
        if (sourcePath.isNotEmpty()
            && !sourcePath.contains("/tmp/")
            && !sourcePath.contains("tmp")
            && !sourcePath.contains("_tmp")
        ) {
            originalPath = sourcePath
        }
    }
    // The title fallback uses the remembered path, so a temporary copy still shows the original
    // name.
    val fileName = originalPath.substringAfterLast('/').substringAfterLast(':')
    val scope = rememberCoroutineScope()
    var currentTempFile by remember { mutableStateOf<String?>(null) }
    var codeContent by remember { mutableStateOf(sourceContent) }
    val pathValidator = remember { getPathValidator() }
    val isRestrictedPath = remember(originalPath) { pathValidator.isRestrictedPath(originalPath) }
    // Edits count as modified only while the local text differs from the model's content, so
    // typing back the original clears the asterisk.
    val isModified = remember(codeContent, sourceContent) { codeContent != sourceContent }
    var previousCodeContentBeforeBuild by remember { mutableStateOf<String?>(null) }
    // When the model's content changes, for example after a reload, any local edits are thrown
    // away.
    LaunchedEffect(sourceContent) {
        codeContent = sourceContent
        previousCodeContentBeforeBuild = null
    }
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Both calls run in order in one coroutine, so the reload starts only after saveFile returns.
    val saveLauncher = rememberFileSaveLauncher { chosenPath ->
        scope.launch {
            sharedScreenModel.saveFile(chosenPath, codeContent)
            solfaScreenModel.reloadFile(chosenPath)
        }
    }
    // An empty path or empty content shows nothing at all, not even an empty editor.
    if (sourcePath.isNotEmpty() && sourceContent.isNotEmpty()) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (isEditorVisible) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(240.dp, 460.dp)
                        .padding(4.dp),
                    shape = RoundedCornerShape(12.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    Text(text = (sourceTitle ?: fileName) + if (isModified) " *" else "")
                    OutlinedTextField(
                        value = codeContent,
                        onValueChange = { codeContent = it },
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    )
                }
            }
        }
    }
}
