/*
 * Saves and selects the edited playlist, resolves its text entries to songs, starts the playlist,
 * closes the dialog, and loads the first song when there is one.
 */
package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import mg.dot.pelvoro.data.ActivePlaylistSong
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

suspend fun loadPlaylistAndHideDialog(
  sharedScreenModel: SharedScreenModel,
  updatedRawText: String,
  solfaScreenModel: SolfaScreenModel,
  midiFile: String,
  selectedPlaylist: State<String>,
  items: State<List<DrawerItem>>,
  showPlaylistDialog: MutableState<Boolean>
) {
  sharedScreenModel.savePlaylist(selectedPlaylist.value, updatedRawText)
  sharedScreenModel.selectPlaylist(selectedPlaylist.value)

  // Entries whose query matches no drawer item are dropped. Verses are sorted, and a null parse
  // becomes an empty list.
  val songs =
    parseRawTextToEntries(updatedRawText).mapNotNull { playlistEntry ->
      findMatchingSong(playlistEntry.query, items.value)?.let { resolved ->
        ActivePlaylistSong(resolved.path, parseVerses(playlistEntry.verseStr)?.sorted() ?: emptyList())
      }
    }

  val firstPath = sharedScreenModel.startPlaylist(songs)

  showPlaylistDialog.value = false

  // Reset and loading run only when starting the playlist returned a first path. An empty song
  // list still closes the dialog.
  if (firstPath != null) {
      sharedScreenModel.reset()
      solfaScreenModel.loadFromFile(firstPath)
      sharedScreenModel.loadNewSong(midiFile)
  }
}
