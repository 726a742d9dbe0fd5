package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Abc
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Hymn-book prefixes of the bundled song files ("ffpm-77.txt", "ews-77.txt").
private val HYMN_BOOK_PREFIXES = listOf("FFPM", "EWS")

/**
 * Numeric keypad of the song search: digits, backspace, the hymn-book prefixes (a prefix key
 * opens "<prefix>-<digits>" when it exists), the switch to the text keyboard and a hide key.
 */
@Composable
fun CustomKeyboard(
    modifier: Modifier,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onHideKeyboard: () -> Unit,
    onPrefix: (String) -> Unit,
    onToggleKeyboard: () -> Unit,
    isFullScreenEnabled: Boolean,
    isAndroidLandscape: Boolean,
) {
    val keyPadding = if (isAndroidLandscape || isFullScreenEnabled) 2.dp else 4.dp
    val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, tonalElevation = 6.dp) {
        Column(Modifier.padding(keyPadding)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(keyPadding)) {
                HYMN_BOOK_PREFIXES.forEach { prefix ->
                    FilledTonalButton(onClick = { onPrefix(prefix) }, modifier = Modifier.weight(1f)) { Text(prefix) }
                }
            }
            rows.forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(keyPadding)) {
                    row.forEach { digit ->
                        FilledTonalButton(onClick = { onDigit(digit) }, modifier = Modifier.weight(1f)) { Text(digit) }
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(keyPadding)) {
                FilledTonalButton(onClick = onToggleKeyboard, modifier = Modifier.weight(1f)) { Icon(Icons.Filled.Abc, "ABC") }
                FilledTonalButton(onClick = { onDigit("0") }, modifier = Modifier.weight(1f)) { Text("0") }
                FilledTonalButton(onClick = onBackspace, modifier = Modifier.weight(1f)) { Icon(Icons.AutoMirrored.Filled.Backspace, "Effacer") }
                FilledTonalButton(onClick = onHideKeyboard, modifier = Modifier.weight(1f)) { Icon(Icons.Filled.KeyboardHide, "Masquer") }
            }
        }
    }
}
