/*
 * Composes one navigation-drawer row for the entry at a given index, as the item content of a lazy
 * list. Entries whose path is blank are skipped; otherwise the row is selected when its path
 * equals activePath. The label, click action and badge come from drawerItemLabel8,
 * drawerItemClick8 and drawerItemBadge8, and the badge is given the selection flag. The click
 * lambda is remembered against all seven values it captures, so it is rebuilt only when one of
 * them changes.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import pelvoro.composeapp.generated.resources.Res
import pelvoro.composeapp.generated.resources.ic_music_note
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.data.PlaylistSongUi
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.jetbrains.compose.resources.painterResource
import unnamed.SharedScreenModel

class SimpleDrawerItemsIndexedDefault3(
    private val items: List<DrawerItem>,
    private val activePath: String,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val sharedScreenModel: SharedScreenModel,
    private val solfaScreenModel: SolfaScreenModel,
    private val onSongSelected: (PlaylistSongUi) -> Unit,
    private val midi: String
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        val item = items[index]
        // isBlank also matches whitespace-only paths such as "  ", and this early return comes
        // before any selection check.
        if (item.path.isBlank()) return
        // Exact string comparison: for example, an activePath of "a/b" selects only an item whose
        // path is exactly "a/b".
        val isSelected = item.path == activePath
        NavigationDrawerItem(
            label = drawerItemLabel8(item),
            selected = isSelected,
            onClick = remember(
                scope,
                drawerState,
                sharedScreenModel,
                solfaScreenModel,
                item,
                onSongSelected,
                midi
            ) {
                // The handler only forwards captured values; activePath is not among them, so a
                // change to activePath alone keeps the same lambda.
                drawerItemClick8(
                    scope,
                    sharedScreenModel,
                    solfaScreenModel,
                    item,
                    onSongSelected,
                    midi,
                    drawerState
                )
            },
            icon = {
                Icon(
                    painter = painterResource(Res.drawable.ic_music_note),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            },
            badge = drawerItemBadge8(sharedScreenModel, item, isSelected),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            shape = RoundedCornerShape(5.dp),
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.5f),
                selectedTextColor = MaterialTheme.colorScheme.onSecondary
            )
        )
    }
}
