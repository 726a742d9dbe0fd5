/*
 * Shows an editable text view of the current song source. It reads the path, content and title
 * from SharedScreenModel and keeps a local copy of the text that the user edits; the card body
 * (editSourceComposeCardContent) shows Undo while the copy differs. Esc leaves source mode while the
 * editor is shown. A save launcher writes the edited text to a chosen path and then reloads it
 * through SolfaScreenModel.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
    var sourcePath = sharedScreenModel.activeFilePath.value
    var sourceContent = sharedScreenModel.fileContent.value ?: ""
    var sourceTitle = sharedScreenModel.songTitle.value
    val sourceFileName = sourcePath.substringAfterLast('/').substringAfterLast(':')
    // Keyed on the file name, so when the name changes this resets to the current path, even if
    // that path is temporary.
    val originalPath = remember(sourceFileName) { mutableStateOf(sourcePath) }
    LaunchedEffect(sourcePath) {
        // Temporary files never replace the remembered original path
        if (sourcePath.isNotEmpty()
            && !sourcePath.contains("/tmp/")
            && !sourcePath.contains("tmp")
            && !sourcePath.contains("_tmp")
        ) {
            originalPath.value = sourcePath
        }
    }
    // The title fallback uses the remembered path, so a temporary copy still shows the original
    // name.
    val fileName = originalPath.value.substringAfterLast('/').substringAfterLast(':')
    val scope = rememberCoroutineScope()
    val currentTempFile = remember { mutableStateOf<File?>(null) }
    val codeContent = remember { mutableStateOf(sourceContent) }
    val pathValidator = remember { getPathValidator() }
    val isRestrictedPath = remember(originalPath.value) { pathValidator.isRestrictedPath(originalPath.value) }
    // Edits count as modified only while the local text differs from the model's content, so
    // typing back the original clears the asterisk.
    val isModified = remember(codeContent.value, sourceContent) { codeContent.value != sourceContent }
    var previousCodeContentBeforeBuild by remember { mutableStateOf<String?>(null) }
    // When the model's content changes, for example after a reload, any local edits are thrown
    // away.
    LaunchedEffect(sourceContent) {
        codeContent.value = sourceContent
        previousCodeContentBeforeBuild = null
    }
    // saveSourceBytes writes the chosen file and reloads it, in one coroutine.
    val saveLauncher = rememberFileSaveLauncher { chosenPath ->
        onSaveFileChosen(scope, codeContent, solfaScreenModel, sharedScreenModel, chosenPath)
    }
    // An empty path or empty content shows nothing at all, not even an empty editor.
    if (sourcePath.isNotEmpty() && sourceContent.isNotEmpty()) {
        Column(modifier = Modifier.fillMaxSize()) {
            if (isEditorVisible) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(240.dp, 460.dp)
                        .padding(4.dp)
                        .onPreviewKeyEvent {
                            // Esc closes the editor (the desktop's back key)
                            if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
                                sharedScreenModel.toggleSourceMode(); true
                            } else false
                        },
                    shape = RoundedCornerShape(12.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    editSourceComposeCardContent(
                        sharedScreenModel, solfaScreenModel, isModified, isRestrictedPath, originalPath, fileName,
                        codeContent, sourceTitle, scope, saveLauncher, sourceContent, currentTempFile, sourcePath
                    )
                }
            }
        }
    }
}

private fun onSaveFileChosen(scope: CoroutineScope,
                             codeContent: MutableState<String>,
                             solfaScreenModel: SolfaScreenModel,
                             sharedScreenModel: SharedScreenModel,
                             chosenPath: String?) {
    // A null path means the file chooser was cancelled, so nothing is saved and the cancellation
    // is only logged.
    if (chosenPath != null) {
        // The save runs on the IO dispatcher inside the caller's scope, so cancelling that scope
        // also cancels the save.
        scope.launch(Dispatchers.IO) {
            saveSourceBytes(solfaScreenModel, chosenPath, codeContent, sharedScreenModel)
        }
    }
    else {
        println("Sauvegarde annulée par l'utilisateur")
    }
}
