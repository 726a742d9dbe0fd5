/*
 * Shows the song's original key and two chosen keys for transposing, read as Compose state from a
 * shared screen model. Each of the two key pickers sends its selection both to that model and to
 * TimeUnitObject.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.koin.koinScreenModel

import mg.dot.pelvoro.solfa.TimeUnitObject
import mg.dot.pelvoro.solfa.Transpose

import unnamed.SharedScreenModel

@Composable
fun FlowRowScope.ScreenTransposeFields() {
    // Resolved against ScreenTranspose, so this row uses the model cached for that screen rather
    // than one of its own.
    val sharedScreenModel = ScreenTranspose.koinScreenModel<SharedScreenModel>()
    val originalKey by sharedScreenModel.songKey.collectAsState()
    val transposeTo by sharedScreenModel.transposeTo.collectAsState()
    val transposeAsIf by sharedScreenModel.transposeAsIf.collectAsState()
    Box(Modifier.align(Alignment.CenterVertically)) {
        Text("Original Key: $originalKey")
    }
    Box(Modifier.align(Alignment.CenterVertically)) {
        Text("Transpose to key: $transposeTo")
    }
    // Remembered per model instance, so chooseKey gets the same lambda on each recomposition; the
    // model is updated before TimeUnitObject.
    val onTransposeToKeyChanged: (String) -> Unit = remember(sharedScreenModel) { {
            key ->
        sharedScreenModel.setTransposeTo(key)
        TimeUnitObject.changeTransposeTo(key)
    } }
    Transpose.chooseKey(
        onOptionSelected = onTransposeToKeyChanged,
    )
    Box(Modifier.align(Alignment.CenterVertically)) {
        Text("Transpose as if key was : $transposeAsIf")
    }
    // Same pattern for the "as if" key, routed to setTransposeAsIf and changeTransposeAsIf.
    val onTransposeAsIfKeyChanged: (String) -> Unit = remember(sharedScreenModel) { {
            key ->
        sharedScreenModel.setTransposeAsIf(key)
        TimeUnitObject.changeTransposeAsIf(key)
    } }
    Transpose.chooseKey(
        onOptionSelected = onTransposeAsIfKeyChanged,
    )
}
