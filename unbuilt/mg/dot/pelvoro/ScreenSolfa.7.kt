/*
 * Defines a Voyager screen object whose private composables turn a song's favorite or playlist
 * state into a 20 dp icon, choosing the image, French accessibility text and theme tint from one
 * boolean each.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlaylistRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen

/**
 * As an object this is one shared instance, and the helpers keep no state, so each call depends
 * only on its boolean argument and the current MaterialTheme.
 */
object ScreenSolfa : Screen {

    // Icon of the favorite button: filled and red when the song is a favorite
    @Composable
    private fun favoriteIcon(isFavorite: Boolean) {
        // The description names the opposite of the current state, so true gives the text for
        // removing from favorites and false the text for adding.
        Icon(
            imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = if (isFavorite) "Retirer des favoris" else "Ajouter aux favoris",
            modifier = Modifier.size(20.dp),
            tint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
    }

    // Icon of the playlist button: remove when the song is in the playlist, add otherwise
    @Composable
    private fun playlistIcon(isInPlaylist: Boolean) {
        // Uses the same 20 dp size and error-or-primary tint rule as the favorite icon; only the
        // add image is the auto-mirrored variant, which flips in right-to-left layouts.
        Icon(
            imageVector = if (isInPlaylist) Icons.Default.PlaylistRemove
                           else Icons.AutoMirrored.Filled.PlaylistAdd,
            contentDescription = if (isInPlaylist) "Retirer de la playlist" else "Ajouter à la playlist",
            modifier = Modifier.size(20.dp),
            tint = if (isInPlaylist) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
    }

}
