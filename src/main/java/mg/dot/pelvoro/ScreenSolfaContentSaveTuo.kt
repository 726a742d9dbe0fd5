package mg.dot.pelvoro

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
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
    // Does nothing when readPendingTuoEdit yields null.
    ScreenSolfa.readPendingTuoEdit(tuoEditState)?.let { edit ->
        coroutineScope.launch {
            // The editor closes once the edit is rebuilt: closing reloads the active file, which by
            // then is the rebuilt copy.
            solfaScreenModel.saveTUOEdit(edit)
            sharedScreenModel.closeTUOEditor()
        }
    }
}
