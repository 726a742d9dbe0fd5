/*
 * Defines reusable Compose content lambdas as top-level values, so each use shares one instance:
 * icons, French text labels, plain tooltips and a small anchor badge. Some build on others. Each
 * tooltip passes its matching label lambda as PlainTooltip content, and anchorSurface uses
 * anchorText as its Surface content. Lambdas that read MaterialTheme take their colors and font
 * sizes from the theme in effect where they are composed.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.sharp.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The tint is fixed white instead of being read from the color scheme, so this arrow looks the
 * same in every theme; forwardIcon below does the same.
 */
internal val backIcon: @Composable () -> Unit = @Composable {
  Icon(
    Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Précédent grid",
    tint = Color.White
  )
}

internal val forwardIcon: @Composable () -> Unit = @Composable {
  Icon(
    Icons.AutoMirrored.Filled.ArrowForward,
    contentDescription = "Suivant grid",
    tint = Color.White
  )
}

/**
 * copy(alpha = 1f) makes the separator fully opaque whatever alpha the theme's secondary color
 * has; for example, a secondary color at 0.6 alpha is drawn here at 1.0.
 */
internal val separatorText: @Composable () -> Unit = @Composable {
  Text(
    text = "/",
    color = MaterialTheme.colorScheme.secondary.copy(alpha = 1f),
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center
  )
}

internal val addIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Filled.Add,
    contentDescription = "btn add barre mesure",
    tint = MaterialTheme.colorScheme.secondary.copy(alpha = 1f)
  )
}

/**
 * Only the font size comes from titleSmall; the weight, letter spacing and other titleSmall
 * attributes are not applied, so the rest of the style falls back to Text's defaults.
 */
internal val removeMarkerLabel: @Composable () -> Unit = @Composable {
  Text(
    text = "Enlever le marqueur",
    fontSize = MaterialTheme.typography.titleSmall.fontSize
  )
}

/**
 * The TooltipScope receiver means this lambda can only be invoked where a tooltip host provides
 * that scope. The opt-in is needed because this PlainTooltip and TooltipScope API is marked
 * experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val removeMarkerTooltip: @Composable TooltipScope.() -> Unit = @Composable {
  PlainTooltip(
    contentColor = Color.White,
    containerColor = Color.DarkGray,
    content = removeMarkerLabel
  )
}

/**
 * Like the other secondary-tinted icons, alpha is forced to 1 so the icon never inherits
 * transparency from the theme color.
 */
internal val deleteIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Sharp.Delete,
    contentDescription = "Enlever marker",
    tint = MaterialTheme.colorScheme.secondary.copy(alpha = 1f)
  )
}

internal val completeMarkerLabel: @Composable () -> Unit = @Composable {
  Text(
    text = "Complèter le marqueur",
    fontSize = MaterialTheme.typography.titleSmall.fontSize
  )
}

/**
 * The text comes from completeMarkerLabel, so changing that label also changes what this tooltip
 * shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val completeMarkerTooltip: @Composable TooltipScope.() -> Unit = @Composable {
  PlainTooltip(
    contentColor = Color.White,
    containerColor = Color.DarkGray,
    content = completeMarkerLabel
  )
}

internal val checkIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Filled.Check,
    contentDescription = "Complete marker",
    tint = MaterialTheme.colorScheme.secondary.copy(alpha = 1f)
  )
}

internal val addMarkerLabel: @Composable () -> Unit = @Composable {
  Text(
    text = "Ajouter un marqueur",
    fontSize = MaterialTheme.typography.titleSmall.fontSize
  )
}

/**
 * This tooltip has the same white-on-dark-gray styling as the other two, so only the label lambda
 * distinguishes them.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val addMarkerTooltip: @Composable TooltipScope.() -> Unit = @Composable {
  PlainTooltip(
    contentColor = Color.White,
    containerColor = Color.DarkGray,
    content = addMarkerLabel
  )
}

internal val editIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Filled.Edit,
    contentDescription = "Btn add marker",
    tint = MaterialTheme.colorScheme.secondary.copy(alpha = 1f)
  )
}

/**
 * Black 10sp text with 2dp horizontal and 1dp vertical padding keeps the badge compact; the black
 * is fixed and does not follow the theme.
 */
internal val anchorText: @Composable () -> Unit = @Composable {
  Text(
    text = "⚓",
    modifier = Modifier.padding(horizontal = 2.dp, vertical = 1.dp),
    color = Color.Black,
    fontSize = 10.sp
  )
}

/**
 * The tertiary color at 0.8 alpha lets some of the background show through the rounded 3dp badge,
 * and the 2dp start padding sets it apart from whatever precedes it.
 */
internal val anchorSurface: @Composable () -> Unit = @Composable {
  Surface(
    modifier = Modifier.padding(start = 2.dp),
    shape = RoundedCornerShape(3.dp),
    color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f),
    content = anchorText
  )
}

/**
 * Light gray, instead of the secondary tint used by saveEditIcon, makes cancel visually weaker
 * than save.
 */
internal val cancelEditIcon: @Composable () -> Unit = @Composable {
  Icon(
    tint = Color.LightGray,
    imageVector = Icons.Filled.Clear,
    contentDescription = "Btn cancel edit"
  )
}

internal val saveEditIcon: @Composable () -> Unit = @Composable {
  Icon(
    imageVector = Icons.Filled.Build,
    contentDescription = "Btn save edit",
    tint = MaterialTheme.colorScheme.secondary.copy(alpha = 1f)
  )
}
