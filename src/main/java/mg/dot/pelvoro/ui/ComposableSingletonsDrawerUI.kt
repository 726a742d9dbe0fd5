/*
 * Holds icon and text composables built once as properties of a single object, so callers pass the
 * same lambda instances as slot content for the drawer, search field, transpose controls and
 * empty-result message. Colors come from two sources: some tints read MaterialTheme when drawn and
 * so follow the active theme, while others are fixed white with alpha.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable content shared by the drawer UI.
internal object ComposableSingletonsDrawerUI {
  /**
   * The onPrimary tint is read from the theme at composition time. menuIcon below shows the same
   * icon without a tint, leaving Icon's default content color.
   */
  val menuIconOnPrimary: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Menu,
      "Ouvrir Menu Lat\u00e9ral",
      tint = MaterialTheme.colorScheme.onPrimary
    )
  }

  /**
   * The text color is fixed white at half opacity and does not follow the theme.
   */
  val searchPlaceholder: @Composable () -> Unit = {
    Text(
      "FFPM 1 Andriananahary ...",
      color = Color.White.copy(alpha = 0.5f),
      fontSize = 16.sp
    )
  }

  val searchIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Search,
      "Search textfield",
      modifier = Modifier.size(20.dp),
      tint = Color.White.copy(alpha = 0.8f)
    )
  }

  /**
   * This icon is 18 dp, slightly smaller than the 20 dp search icon.
   */
  val clearSearchIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.Clear,
      "Clear search",
      modifier = Modifier.size(18.dp),
      tint = Color.White.copy(alpha = 0.8f)
    )
  }

  val menuIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Menu, "Ouvrir Menu Lat\u00e9ral")
  }

  /**
   * AutoMirrored icons flip in right-to-left layouts, so this left arrow points right there.
   */
  val transposeDownIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.KeyboardArrowLeft,
      "Transposer de moins",
      tint = Color.White
    )
  }

  val transposeUpIcon: @Composable () -> Unit = {
    Icon(
      Icons.AutoMirrored.Filled.KeyboardArrowRight,
      "Transposer de plus",
      tint = Color.White
    )
  }

  val noResultHint: @Composable () -> Unit = {
    Text(
      "Essayez un autre.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 12.sp
    )
  }

  /**
   * The tint uses the theme's error color, setting the icon apart from noResultHint's muted
   * onSurfaceVariant text.
   */
  val noResultIcon: @Composable () -> Unit = {
    Icon(
      Icons.Default.SearchOff,
      "Not result search",
      tint = MaterialTheme.colorScheme.error
    )
  }
}
