package mg.dot.pelvoro.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mg.dot.pelvoro.data.DrawerItem

internal suspend fun searchSongs(
    textInput: androidx.compose.ui.text.input.TextFieldValue,
    isSearching: MutableState<Boolean>,
    tokenizedSongs: List<Pair<DrawerItem, List<Any>>>,
    sortedSongs: MutableState<List<DrawerItem>>
) {
    isSearching.value = true
    val query = textInput.text
    // Non-empty queries wait 60 ms first; delay can be cancelled here, before any sorting starts.
    if (query.isNotEmpty()) delay(60)
    
    val newList = withContext(Dispatchers.Default) {
        // Compares tokens pairwise, Longs numerically and others by string form, so "10" precedes
        // "9" unless both are Long; when one list is a prefix of the other, the shorter sorts
        // first.
        val alphaComparator = Comparator<Pair<DrawerItem, List<Any>>> { a, b ->
            val ta = a.second; val tb = b.second
            var res = 0
            for (k in 0 until minOf(ta.size, tb.size)) {
                @Suppress("UNCHECKED_CAST")
                val va = ta[k] as Comparable<Any>
                @Suppress("UNCHECKED_CAST")
                val vb = tb[k] as Comparable<Any>
                res = if (va is Long && vb is Long) {
                    va.compareTo(vb)
                } else {
                    va.toString().compareTo(vb.toString())
                }
                if (res != 0) break
            }
            if (res == 0) ta.size.compareTo(tb.size) else res
        }
        
        if (query.isBlank()) {
            tokenizedSongs
                .sortedWith(AssetsFirstComparator<List<Any>>().thenComparing(alphaComparator))
                .map { (s, _) -> s }
        } else {
            val scoreMap = HashMap<String, Int>(tokenizedSongs.size)
            // Each song is scored once before sorting; songs with the same path share whichever
            // score was stored last.
            tokenizedSongs.forEach { (s, _) -> scoreMap[s.path] = s.getSearchScore(query) }
            
            tokenizedSongs
                .sortedWith(
                    ScoreDescendingComparator<List<Any>>(scoreMap)
                    .thenBy { (s, _) -> !s.path.startsWith("assets://") }
                    .thenComparing(alphaComparator))
                .map { (s, _) -> s }
        }
    }
    sortedSongs.value = newList
    isSearching.value = false
}
