/*
 * Lays out one playlist row: the name takes all free width and a 24 dp edit button sits at the
 * end. Selection makes the name bold and moves both the name and the icon to onPrimaryContainer
 * colors. Tapping the button calls onRename with this row's name through a remembered
 * RenamePlaylistAction.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun PlaylistRow(isSelected: Boolean, name: String, onRename: (String) -> Unit) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Keyed on onRename and name, so a new action is built only when either changes, and it
        // always reports the name this row shows.
        val onClick = remember(onRename, name) { RenamePlaylistAction(onRename, name) }
        IconButton(onClick, Modifier.size(24.dp)) {
            PlaylistEditIcon(isSelected)
        }
    }
}
