/*
 * Holds fixed composable lambdas for a drawer and its dialogs: a delete label, a cancel label, a
 * create icon, four glyph texts, the app title and icon, and a label, tooltip and icon for each of
 * five drawer actions. Each value is built once when the object is first used, so every caller
 * shares the same lambda instance. Each tooltip lambda wraps the matching label lambda, so
 * changing a label also changes its tooltip. The action icons use the onSecondary tint, while the
 * delete label and create icon use the error colour.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package mg.dot.pelvoro.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FeaturedPlayList
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.icon

import org.jetbrains.compose.resources.painterResource

internal object ComposableSingletonsSimpleDrawerContentKt {
  /**
   * The RowScope receiver matches Material3 button content, so this can be passed straight in as
   * button content. Error colour and bold weight set it apart from the plain cancel label below.
   */
  public val deleteButtonText: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "Supprimer", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
  };

  public val cancelButtonText: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(text = "Annuler")
  };

  /**
   * Also takes a RowScope receiver for button content. It is tinted with the error colour, unlike
   * the drawer icons further down.
   */
  public val createPartitionIcon: @Composable() (RowScope.() -> Unit) = @Composable() {
    Icon(imageVector = Icons.AutoMirrored.Filled.NoteAdd, contentDescription = "Btn create partition", tint = MaterialTheme.colorScheme.error)
  };

  /**
   * The four glyph texts below take no receiver. They differ only in their string and size: 22sp
   * here and for heartText, 20sp for the two in between.
   */
  public val clefSymbolText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "\ud834\udd1e", fontSize = 22.sp)
  };

  public val eighthNoteText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "\u266a", fontSize = 20.sp)
  };

  public val beamedNotesText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "\u266c", fontSize = 20.sp)
  };

  public val heartText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "\ud83d\udda4", fontSize = 22.sp)
  };

  /**
   * Shown as the content of appTitleTooltip, so editing this string changes that tooltip too.
   */
  public val appTitleText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "Feufar.ooo")
  };

  /**
   * The TooltipScope receiver fits a Material3 tooltip slot. The body reads appTitleText only when
   * it runs, not when the object is created.
   */
  public val appTitleTooltip: @Composable() (TooltipScope.() -> Unit) = @Composable() {
    PlainTooltip(content = appTitleText)
  };

  /**
   * painterResource loads the generated drawable, and Modifier.size fixes it to a 45dp square
   * whatever the image's own size.
   */
  public val appIcon: @Composable() (() -> Unit) = @Composable() {
    Image(painter = painterResource(resource = Res.drawable.icon), contentDescription = "Icon feufarooo", modifier = Modifier.size(size = 45.dp))
  };

  /**
   * Import action: label here, tooltip and folder icon below.
   */
  public val importFileText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "Importer un fichier")
  };

  public val importFileTooltip: @Composable() (TooltipScope.() -> Unit) = @Composable() {
    PlainTooltip(content = importFileText)
  };

  public val loadFileIcon: @Composable() (() -> Unit) = @Composable() {
    Icon(imageVector = Icons.Filled.FolderOpen, contentDescription = "Btn to load custom file", tint = MaterialTheme.colorScheme.onSecondary)
  };

  /**
   * The QR, playlist, settings and about actions repeat the import pattern: a text, a PlainTooltip
   * wrapping that text, and an onSecondary-tinted icon.
   */
  public val scanQrText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "Scanner un QR Code")
  };

  public val scanQrTooltip: @Composable() (TooltipScope.() -> Unit) = @Composable() {
    PlainTooltip(content = scanQrText)
  };

  public val scanQrIcon: @Composable() (() -> Unit) = @Composable() {
    Icon(imageVector = Icons.Filled.QrCodeScanner, contentDescription = "Btn to scan QR code", tint = MaterialTheme.colorScheme.onSecondary)
  };

  public val managePlaylistText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "Gérer la playlist")
  };

  /**
   * Like the other tooltips, this passes the label lambda itself rather than a copy of its text.
   */
  public val managePlaylistTooltip: @Composable() (TooltipScope.() -> Unit) = @Composable() {
    PlainTooltip(content = managePlaylistText)
  };

  public val managePlaylistIcon: @Composable() (() -> Unit) = @Composable() {
    Icon(imageVector = Icons.AutoMirrored.Filled.FeaturedPlayList, contentDescription = "Btn to manage playlist", tint = MaterialTheme.colorScheme.onSecondary)
  };

  public val settingsText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "Paramètres")
  };

  public val settingsTooltip: @Composable() (TooltipScope.() -> Unit) = @Composable() {
    PlainTooltip(content = settingsText)
  };

  public val settingsIcon: @Composable() (() -> Unit) = @Composable() {
    Icon(imageVector = Icons.Filled.Settings, contentDescription = "Btn to settings", tint = MaterialTheme.colorScheme.onSecondary)
  };

  public val aboutText: @Composable() (() -> Unit) = @Composable() {
    Text(text = "À propos")
  };

  public val aboutTooltip: @Composable() (TooltipScope.() -> Unit) = @Composable() {
    PlainTooltip(content = aboutText)
  };

  /**
   * Last of the five action icons, and the only one with the Info image.
   */
  public val aboutIcon: @Composable() (() -> Unit) = @Composable() {
    Icon(imageVector = Icons.Filled.Info, contentDescription = "Btn to about", tint = MaterialTheme.colorScheme.onSecondary)
  };
}
