/*
 * Provides Compose helpers for a solfa screen. Small functions unwrap or write Compose State
 * values, and a contextual menu closes itself through a shared MutableState when an item is clicked.
 * AltFilesRow lays out controls inside a FlowRow: an edit-mode toggle backed by SharedScreenModel,
 * then one chip per alternate file. Picking an inactive chip calls SharedScreenModel.reset before
 * SolfaScreenModel.loadFromFile.
 */
package mg.dot.pelvoro

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistUi
import mg.dot.pelvoro.solfa.colorPrefixB
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * A Voyager Screen whose data-class equality and copy depend only on entry, playlistNameParam and
 * draftJsonParam.
 */
data class ScreenSolfa(
    private val entry: PlaylistEntry? = null,
    private val playlistNameParam: String = "",
    private val draftJsonParam: String  = ""
) : Screen {
}

@Composable
private fun ContextualMenuSection(showContextualMenu: MutableState<Boolean>) {
    // Each click forwards the chosen item string, together with the same state, to
    // onContextItemClicked.
    ContextualMenu { item -> onContextItemClicked(showContextualMenu, item) }
}

/**
 * Ignores the Boolean the toggle reports and flips the mode inside the model, so the new state
 * always comes from the model and not from the button.
 */
private fun onEditModeToggled(sharedScreenModel: SharedScreenModel, checked: Boolean) {
    sharedScreenModel.toggleSourceMode()
}

@Composable
private fun EditModeIcon(isEditMode: Boolean) {
    // Edit mode shows a check tinted colorPrefixB, and any other mode shows a gray code icon.
    Icon(
        imageVector = if (isEditMode) Icons.Filled.Check else Icons.Filled.Code,
        contentDescription = "Mode édition",
        tint = if (isEditMode) colorPrefixB else Color.Gray
    )
}

@Composable
private fun FilterLabel(label: String, isSelected: Boolean) {
    Text(text = label, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
}

private fun readNbStanzas(nbStanzas: State<Int>): Int =
    nbStanzas.value

@Composable
private fun FlowRowScope.AltFilesRow(
    sharedScreenModel: SharedScreenModel,
    altFiles: List<DrawerItem>,
    activeFilePath: String,
    solfaScreenModel: SolfaScreenModel
) {
    val isEditMode = sharedScreenModel.sourceModeState.value

    IconToggleButton(
        checked         = isEditMode,
        onCheckedChange = remember(sharedScreenModel) { { onEditModeToggled(sharedScreenModel, it) } },
        modifier        = Modifier.size(40.dp)
    ) { EditModeIcon(isEditMode) }

    // Chips appear only when there are at least two files, so with zero or one file the row holds
    // just the toggle.
    if (altFiles.size > 1) {
        altFiles.forEachIndexed { index, item ->
            val isSelected = item.path == activeFilePath
            FilterChip(
                selected = isSelected,
                onClick = {
                    if (!isSelected) {
                        sharedScreenModel.reset()
                        solfaScreenModel.loadFromFile(item.path)
                    }
                },
                label = {
                    FilterLabel("Feu ${index + 1}", isSelected)
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.secondary,
                    selectedLabelColor     = MaterialTheme.colorScheme.onSecondary
                )
            )
        }
    }
}
