package mg.dot.pelvoro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import mg.dot.pelvoro.data.DrawerItem

/**
 * Playlist manager: the list of playlists (select, rename, delete, create) and the editor of the
 * selected one ("ffpm77:1,2; ews77", with song suggestions and a check of each entry).
 * "Enregistrer" saves the text (onOpen), "Lire" saves and plays it (onPlay), "QR Code" shares the
 * selected playlist (onShare).
 */
@Composable
fun PlaylistDialog(
    playlistNames: List<String>,
    selectedPlaylist: String,
    onSelect: (String) -> Unit,
    onCreate: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    currentPlaylistRawText: String,
    allItems: List<DrawerItem>,
    onPreview: (String) -> Unit,
    onOpen: (String) -> Unit,
    onPlay: (String) -> Unit,
    onShare: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val fieldValue = remember { mutableStateOf(TextFieldValue(currentPlaylistRawText)) }
    // A newly selected playlist replaces the editor text.
    LaunchedEffect(currentPlaylistRawText) {
        fieldValue.value = TextFieldValue(currentPlaylistRawText, TextRange(currentPlaylistRawText.length))
    }
    var newName by remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Songs whose title starts like the entry being typed (the text after the last ';').
    val typed = fieldValue.value.text.substringAfterLast(';').substringBefore(':').trim()
    val suggestions = remember(typed, allItems) {
        if (typed.isEmpty()) emptyList()
        else allItems.filter { it.matchesQuery(typed) }.sortedByDescending { it.getSearchScore(typed) }.take(20).map { it.title }
    }
    val rows: List<PlaylistRowUi> = remember(fieldValue.value.text, allItems) {
        parseRawTextToEntries(fieldValue.value.text).mapIndexed { index, entry ->
            val song = findMatchingSong(entry.query, allItems)
            if (song == null) PlaylistErrorRow(index.toLong(), entry.raw, "Chant introuvable : ${entry.query}")
            else PlaylistSongRow(index.toLong(), entry.raw, song.path, song.contentTitle.ifBlank { song.title }, song.totalStanzas, parseVerses(entry.verseStr)?.toSet())
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Playlists") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.width(200.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    LazyColumn(Modifier.heightIn(max = 260.dp)) {
                        items(playlistNames.size) { index ->
                            val name = playlistNames[index]
                            val isSelected = name == selectedPlaylist
                            Surface(
                                color = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                                modifier = Modifier.fillMaxWidth().clickable(onClick = SelectPlaylistAction(onSelect, name))
                            ) {
                                PlaylistRow(isSelected, name) { renaming = it; newName = it }
                            }
                        }
                    }
                    OutlinedTextField(
                        value = newName,
                        onValueChange = { newName = it },
                        label = { Text(if (renaming != null) "Renommer « $renaming »" else "Nouvelle playlist") },
                        singleLine = true
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(enabled = newName.isNotBlank(), onClick = {
                            val old = renaming
                            if (old != null) onRename(old, newName.trim()) else onCreate(newName.trim())
                            renaming = null
                            newName = ""
                        }) { Text(if (renaming != null) "Renommer" else "Créer") }
                        IconButton(enabled = selectedPlaylist.isNotEmpty(), onClick = { onDelete(selectedPlaylist) }) {
                            Icon(Icons.Filled.Delete, "Supprimer")
                        }
                    }
                }
                Column(Modifier.width(380.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(
                        value = fieldValue.value,
                        onValueChange = { fieldValue.value = it; onPreview(it.text) },
                        label = { Text(selectedPlaylist) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).focusRequester(focusRequester)
                    )
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(suggestions.size) { index ->
                            PlaylistEditorItem(suggestions, onPreview, keyboard, focusRequester, fieldValue, index)
                        }
                    }
                    LazyColumn(Modifier.heightIn(max = 200.dp)) {
                        items(rows.size) { index ->
                            when (val row = rows[index]) {
                                is PlaylistSongRow -> Text(
                                    "${row.title} — " + (row.selectedVerses?.ifEmpty { null }?.sorted()?.joinToString(",") ?: "toutes les strophes (${row.totalVerses})"),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                is PlaylistErrorRow -> Text(row.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row {
                TextButton(onClick = { onShare(selectedPlaylist) }) { Text("QR Code") }
                TextButton(onClick = { onOpen(fieldValue.value.text) }) { Text("Enregistrer") }
                TextButton(onClick = { onPlay(fieldValue.value.text) }) { Text("Lire") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fermer") } }
    )
}
