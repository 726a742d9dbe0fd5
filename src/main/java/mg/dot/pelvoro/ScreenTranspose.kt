/*
 * Renders a Voyager screen that lays out twelve outlined buttons labelled +1 to +12, the key
 * fields from ScreenTransposeFields and a back button in one wrapping row. The back button pops
 * the navigator taken from LocalNavigator, so the screen has to be shown inside a Voyager
 * Navigator or currentOrThrow throws.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

/**
 * As an object, every push reuses this one instance, and it keeps no state of its own.
 */
object ScreenTranspose : Screen {

    @Composable
    override fun Content() {
        // FlowRow moves items to a new line once the width runs out. The safe-drawing insets are
        // applied before the 8dp padding, so that padding adds to the space kept clear of system
        // bars and cutouts; no bottom padding is set.
        FlowRow (
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(start = 8.dp, top = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            OutlinedButton(onClick = { }) { Text("+1") }
            OutlinedButton(onClick = { }) { Text("+2") }
            OutlinedButton(onClick = { }) { Text("+3") }
            OutlinedButton(onClick = { }) { Text("+4") }
            OutlinedButton(onClick = { }) { Text("+5") }
            OutlinedButton(onClick = { }) { Text("+6") }
            OutlinedButton(onClick = { }) { Text("+7") }
            OutlinedButton(onClick = { }) { Text("+8") }
            OutlinedButton(onClick = { }) { Text("+9") }
            OutlinedButton(onClick = { }) { Text("+10") }
            OutlinedButton(onClick = { }) { Text("+11") }
            OutlinedButton(onClick = { }) { Text("+12") }
            // Original key, and the "transpose to" / "transpose as if" key pickers
            ScreenTransposeFields()
            // Back to the song screen (the desktop has no system back button).
            val navigator = LocalNavigator.currentOrThrow
            // pop() removes this screen from the stack, so the screen that pushed it shows again.
            OutlinedButton(onClick = { navigator.pop() }) { Text("Retour") }
        }
    }

}
