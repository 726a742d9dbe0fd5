/*
 * Describes one song, its id, name, category, source URIs and musical metadata, as an immutable
 * value that also serves as a Voyager Screen. A private composable draws the song's favourite and
 * playlist toggles. It only renders state and forwards clicks to the caller's lambdas, holding no
 * state of its own. readResolve hooks into Java deserialization.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import java.io.ObjectStreamException

/**
 * Every parameter has a default, so an instance can be built with no arguments. As data class
 * properties, all of them, the private isBuiltin included, take part in equals, hashCode, copy and
 * toString.
 */
data class ScreenSolfa(
    val id: String = "",
    val prefixFs: String = "",
    val name: String = "",
    val type: String = "",
    val category: String = "",
    private val isBuiltin: Boolean = false,
    val sourceUris: List<String> = emptyList(),
    val title: String = "",
    val artist: String = "",
    val measure: String = "",
    val ton: String = "",
    val bpm: String = ""
) : Screen {
    // Favourite and playlist toggle buttons, side by side.
    @Composable
    private fun SongActionButtons(
        isFavorite: Boolean,
        isInPlaylist: Boolean,
        enabled: Boolean,
        onFavorite: () -> Unit,
        onTogglePlaylist: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // Both buttons share one enabled flag, so they are disabled together.
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The border turns to the theme's error colour only while isFavorite is true.
            // Otherwise it is the outline colour at half opacity.
            OutlinedIconButton(
                onClick = onFavorite,
                enabled = enabled,
                modifier = Modifier.size(36.dp),
                border = BorderStroke(
                    1.dp,
                    if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline.copy(
                        alpha = 0.5f
                    )
                )
            ) {
                // The filled or empty heart is the only cue, as the icon has no content
                // description.
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null
                )
            }

            // This border stays the same in both states, so the Check or Add icon alone shows
            // playlist membership.
            OutlinedIconButton(
                onClick = onTogglePlaylist,
                enabled = enabled,
                modifier = Modifier.size(36.dp),
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                )
            ) {
                Icon(
                    imageVector = if (isInPlaylist) Icons.Filled.Check else Icons.Filled.Add,
                    contentDescription = null
                )
            }
        }
    }
}
