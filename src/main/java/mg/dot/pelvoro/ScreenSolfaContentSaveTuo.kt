package mg.dot.pelvoro

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.dot.pelvoro.solfa.TUOEditState
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

fun screenSolfaContentSaveTuo(
        tuoEditState: State<TUOEditState?>,
        coroutineScope: CoroutineScope,
        sharedScreenModel: SharedScreenModel,
        solfaScreenModel: SolfaScreenModel,
) {
    // Does nothing when contentLambda23 yields null.
    ScreenSolfa.contentLambda23(tuoEditState)?.let { edit ->
        coroutineScope.launch(Dispatchers.IO) {
            // Saving runs on the IO dispatcher; the editor closes without waiting for it.
            solfaScreenModel.saveTUOEdit(edit)
        }
        sharedScreenModel.closeTUOEditor()
    }
}
