/*
 * Draws the 14 dp pencil icon described as "Renommer". When selected it takes the
 * onPrimaryContainer tint; otherwise it uses the muted onSurfaceVariant.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PlaylistEditIcon(isSelected: Boolean) {
    // The arguments are positional: the image, then the content description read by accessibility
    // services, then the modifier, then the tint.
    Icon(
        Icons.Default.Edit,
        "Renommer",
        Modifier.size(14.dp),
        if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
