/*
 * Builds pieces of a Voyager screen's solfa view from a shared screen model: numbered stanza
 * buttons with song metadata, previous and next labels, and the dismiss button and message of a
 * missing-metadata modal. Values are read from the model with collectAsState, so these composables
 * redraw when the model's values change, and clicks call back into the model.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.SharedScreenModel

class ScreenSolfa : Screen {
    @Composable
    private fun FlowRowScope.SolfaFlowContent(
        sharedScreenModel: SharedScreenModel,
        coroutineScope: CoroutineScope,
        scrollState: ScrollState,
        stanza: Int,
    ) {
        val nbStanzas: Int by sharedScreenModel.nbStanzas.collectAsState()
        // Draws one button per stanza, numbered from 1, so a count of 3 gives buttons 1, 2 and 3;
        // a count of 0 draws none.
        repeat(nbStanzas) { index ->
            val value: Int = index + 1
            // The button for the stanza already shown is disabled, so with stanza 2 only buttons 1
            // and 3 can be clicked.
            MGButton(
                (
                    {
                        // The model gets the new stanza first, and the scroll is then launched on
                        // the given coroutine scope rather than run inside the click handler.
                        sharedScreenModel.setStanza(value)
                        coroutineScope.launch { scrollToSolfaStanza(scrollState = scrollState) }
                    }
                ),
                modifier = Modifier.padding(horizontal = 4.dp),
                enabled = value != stanza,
                content = { Text(value.toString()) }
            )
        }

        // Author, composer and rhythm are each read as state, but they are drawn as author in
        // italics, then rhythm, then composer.
        val songAuthor: String by sharedScreenModel.songAuthor.collectAsState()
        val songComposer: String by sharedScreenModel.songComposer.collectAsState()
        val songRhythm: String by sharedScreenModel.songRhythm.collectAsState()
        Text(
            text = songAuthor,
            fontStyle = FontStyle.Italic
        )
        Text(text = songRhythm)
        Text(text = songComposer)
    }

    @Composable
    private fun RowScope.PrevLabelText(prevLabel: String) {
        Text(text = prevLabel)
    }

    @Composable
    private fun RowScope.NextLabelText(nextLabel: String) {
        Text(text = nextLabel)
    }

    @Composable
    private fun MissingMetadataDismissButton(sharedScreenModel: SharedScreenModel) {
        // A click only asks the model to dismiss the modal, and the button's label comes from
        // dismissButtonLabel().
        TextButton(
            onClick = { sharedScreenModel.dismissMissingMetadataModal() },
            content = { dismissButtonLabel() }
        )
    }

    @Composable
    private fun ModalMessageText(modalMessage: String) {
        Text(
            text = modalMessage,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
