package mg.dot.pelvoro.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.di.commonModule
import mg.dot.pelvoro.di.desktopModule
import mg.dot.pelvoro.di.platformModule
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import unnamed.SharedScreenModel

/** Song search: the search text filters the drawer list (SharedScreenModel), searchSongs ranks it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SearchTest {
    private lateinit var shared: SharedScreenModel
    // A local song whose name sorts before every bundled one.
    private val localSong = File(System.getProperty("user.home"), "Documents/Pelvoro/aaa-1.txt")
    private val isSearching = mutableStateOf(true)

    @BeforeAll
    fun start(): Unit = runBlocking {
        localSong.parentFile.mkdirs()
        localSong.writeText("M0:|t:Local|c:C|m:4/4|a:A|h:H|r:Hymne\nU0:z0:4\nN1:d\nY1:la\n")
        startKoin { modules(commonModule, platformModule, desktopModule) }
        shared = get(SharedScreenModel::class.java)
        withTimeout(15_000) { shared.drawerItems.first { items -> items.any { it.title == "aaa-1" } } }
    }

    @AfterAll
    fun stop() {
        stopKoin()
        localSong.delete()
    }

    /** Types the query, then ranks the filtered songs the way SearchResultsList does. */
    private fun search(query: String): List<String> = runBlocking {
        shared.updateSearchTxt(query)
        val filtered = withTimeout(15_000) {
            shared.filteredSongs.first { it == shared.drawerItems.value.filter { song -> song.matchesQuery(query) } }
        }
        val tokenized = filtered.map { song ->
            song to song.title.lowercase().split(NATURAL_SPLIT_REGEX).filter { it.isNotEmpty() }.map { it.toLongOrNull() ?: it }
        }
        val sorted = mutableStateOf<List<DrawerItem>>(emptyList())
        searchSongs(TextFieldValue(query), isSearching, tokenized, sorted)
        sorted.value.map { it.title }
    }

    @Test
    fun titleWordsNumbersAndExactNamesRankAsScored() {
        // A word of the song title finds both versions; the shorter name first.
        assertEquals(listOf("ffpm-77", "ffpm-77-1"), search("maraina"))
        // A number finds every song with that number, bundled songs first, by name.
        assertEquals(listOf("ews-77", "ffpm-77", "ffpm-77-1"), search("77"))
        // The exact version outranks the name that sorts first.
        assertEquals(listOf("ffpm-77-1", "ffpm-77"), search("ffpm 77-1"))
    }

    @Test
    fun emptySearchListsBundledSongsFirstAndNoHitListsNothing() {
        val all = search("")
        assertEquals(listOf("ews-77", "ffpm-77", "ffpm-77-1", "ffpm-78"), all.take(4))
        assertTrue(all.indexOf("aaa-1") >= 4, "$all")

        assertEquals(emptyList<String>(), search("xyzzy"))
        assertFalse(isSearching.value)
    }
}
