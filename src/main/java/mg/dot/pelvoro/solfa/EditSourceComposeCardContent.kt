/*
 * Builds the body of a source-editor card: a header strip with the file title and action buttons,
 * and a monospace text field that fills the rest of the space. The text field reads and writes
 * codeContent directly, so the buttons act on the same state holder the user is typing into. Each
 * action button starts a coroutine on the caller's scope and hands the shared state holders to a
 * suspend helper. The close button only calls toggleSourceMode on sharedScreenModel.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.ui.FileSaveLauncher
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

// Card content of the source editor: a header row with the file title and the
// editor actions, and the code field below it.
@Composable
internal fun ColumnScope.editSourceComposeCardContent(
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    isModified: Boolean,
    isRestrictedPath: Boolean,
    originalPath: MutableState<String>,
    fileName: String,
    codeContent: MutableState<String>,
    sourceTitle: String,
    scope: CoroutineScope,
    saveLauncher: FileSaveLauncher,
    sourceContent: String,
    currentTempFile: MutableState<File?>,
    sourcePath: String,
) {
    // This inner Column supplies the ColumnScope in which the editor row's weight is resolved.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header row spans the full width on a light grey background, with its children
        // centred vertically.
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFF5F5F5)).padding(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The contentDescription is the text that accessibility services read for this icon.
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = "new partition",
                modifier = Modifier.size(16.dp)
            )
            // sourceTitle is a plain value rather than Compose state, and a
            // blank title falls back to a fixed default name; widthIn caps the title at 160dp so a
            // long name cannot crowd out the buttons.
            Text(
                text = sourceTitle.ifEmpty { "nouveau_pelvoro.txt" },
                modifier = Modifier.padding(start = 8.dp).widthIn(max = 160.dp),
                style = TextStyle(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            )
            // The weighted spacer takes all the width left over, which pushes the action buttons
            // to the right edge.
            Spacer(Modifier.weight(1F))
            // The undo button is shown only while isModified is true; the other buttons have no
            // visibility flag here.
            EditorActionButtons(
                isUndoVisible = isModified,
                onUndo = {
                    scope.launch {
                        // The helper receives the MutableState holders rather than their values,
                        // so it works with the text as it is when the coroutine runs.
                        closeEditSession(
                            sourceContent,
                            codeContent,
                            solfaScreenModel,
                            originalPath,
                            currentTempFile
                        )
                    }
                },
                onBuild = {
                    scope.launch {
                        // onUndo and onBuild are not remembered, so each recomposition creates new
                        // lambdas for them.
                        expandAndCompile(
                            sourcePath,
                            solfaScreenModel,
                            fileName,
                            codeContent.value,
                            currentTempFile
                        )
                    }
                },
                onSave = remember(
                    scope,
                    isRestrictedPath,
                    originalPath,
                    sharedScreenModel,
                    solfaScreenModel,
                    saveLauncher,
                    fileName
                ) {
                    {
                        // Because codeContent and currentTempFile are passed as holders, leaving
                        // them out of the remember keys does not freeze their values: the cached
                        // lambda still reads current content when clicked.
                        scope.launch {
                            // isRestrictedPath and fileName are captured as plain values, which is
                            // why they appear among the remember keys.
                            saveEditedSource(
                                isRestrictedPath,
                                solfaScreenModel,
                                saveLauncher,
                                fileName,
                                originalPath,
                                codeContent,
                                sharedScreenModel,
                                currentTempFile
                            )
                        }
                        // remember infers its type from this lambda, and without the trailing Unit
                        // the lambda would return the Job from launch.
                        Unit
                    }
                },
                onClose = remember(sharedScreenModel) {
                    { sharedScreenModel.toggleSourceMode(); }
                }
            )
        }
        // weight(1F) makes the editor row take all the height the header leaves.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1F).background(Color.White),
            verticalAlignment = Alignment.Top
        ) {
            // The field is driven entirely by codeContent: each edit is written into the state,
            // and the field shows it on the next recomposition.
            BasicTextField(
                value = codeContent.value,
                onValueChange = remember {
                    { text ->
                        codeContent.value = text
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, top = 8.dp),
                textStyle = TextStyle(
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 20.sp
                ),
                visualTransformation = SolfaVisualTransformation(),
                cursorBrush = SolidColor(Color.Black),
                keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Ascii)
            )
        }
    }
}
