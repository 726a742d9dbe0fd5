@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package mg.dot.pelvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mg.dot.pelvoro.DeepLinkHandler
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.openQRCodeScanner
import mg.dot.pelvoro.ui.ComposableSingletonsSimpleDrawerContentKt as Parts
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * The drawer sheet: a header with the app icon, its name and the new-score button, the menu rows
 * (import a file, scan a QR code, playlists, settings, about), then the list of songs.
 */
@Composable
fun SimpleDrawerContent(
    items: List<DrawerItem>,
    solfaScreenModel: SolfaScreenModel,
    sharedScreenModel: SharedScreenModel,
    currentFilePath: String,
    drawerState: DrawerState,
    scope: CoroutineScope,
    onSongChange: (String) -> Unit,
    onSettings: () -> Unit,
    onPlaylist: () -> Unit,
    onAbout: () -> Unit,
) {
    val playlistsState = sharedScreenModel.playlistsUi.collectAsState()
    val favoListState = sharedScreenModel.favItems.collectAsState()
    val itemContent = DrawerItemContent(
        items, currentFilePath, scope, drawerState, sharedScreenModel, solfaScreenModel, onSongChange, playlistsState, favoListState
    )
    // Each menu action closes the drawer once it is started.
    val closeAfter: (() -> Unit) -> () -> Unit = { action -> { action(); scope.launch { drawerState.close() } } }

    ModalDrawerSheet(modifier = Modifier.width(300.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Parts.appIcon()
            Spacer(Modifier.width(8.dp))
            WithTooltip(Parts.appTitleTooltip) { Parts.appTitleText() }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = closeAfter { sharedScreenModel.toggleCreateMode(true) }, content = Parts.createPartitionIcon)
        }
        DrawerMenuRow(Parts.importFileTooltip, Parts.importFileText, Parts.loadFileIcon, closeAfter { solfaScreenModel.loadCustomFile() })
        DrawerMenuRow(Parts.scanQrTooltip, Parts.scanQrText, Parts.scanQrIcon, closeAfter {
            openQRCodeScanner { uri ->
                scope.launch { DeepLinkHandler.processDeeplinkData(uri, sharedScreenModel, solfaScreenModel) }
            }
        })
        DrawerMenuRow(Parts.managePlaylistTooltip, Parts.managePlaylistText, Parts.managePlaylistIcon, closeAfter(onPlaylist))
        DrawerMenuRow(Parts.settingsTooltip, Parts.settingsText, Parts.settingsIcon, closeAfter(onSettings))
        DrawerMenuRow(Parts.aboutTooltip, Parts.aboutText, Parts.aboutIcon, closeAfter(onAbout))
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(items.size) { index -> itemContent(this, index) }
        }
    }
}

// One menu row: label and icon (drawn on the secondary colour, as the icons use onSecondary), with a tooltip.
@Composable
private fun DrawerMenuRow(
    tooltip: @Composable TooltipScope.() -> Unit,
    label: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    WithTooltip(tooltip) {
        NavigationDrawerItem(
            label = label,
            selected = false,
            onClick = onClick,
            icon = {
                Box(Modifier.background(MaterialTheme.colorScheme.secondary, CircleShape).padding(6.dp)) { icon() }
            },
            modifier = Modifier.padding(horizontal = 12.dp)
        )
    }
}

@Composable
private fun WithTooltip(tooltip: @Composable TooltipScope.() -> Unit, content: @Composable () -> Unit) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = tooltip,
        state = rememberTooltipState(),
        content = content
    )
}
