package mg.dot.pelvoro

import androidx.compose.ui.graphics.toAwtImage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import mg.dot.pelvoro.data.decodeQRCode
import mg.dot.pelvoro.di.DesktopFileRepository
import mg.dot.pelvoro.solfa.Solfa
import mg.dot.pelvoro.ui.generateQRCode
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import unnamed.SharedScreenModel

class DeepLinkTest {
    private val fileRepository = DesktopFileRepository()
    private val shared = SharedScreenModel(fileRepository)
    // Built as Koin builds it: its init registers DeepLinkHandler.onSongReceived.
    private val screenModel = SolfaScreenModel(fileRepository, Solfa(shared, fileRepository))
    private val folder = File(System.getProperty("user.home"), "Documents/Pelvoro")
    private val tmp = File(System.getProperty("java.io.tmpdir"))

    // The payload of QRDisplay: gzip, URL-safe base64 without padding.
    private fun pack(text: String): String {
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { it.write(text.toByteArray()) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bos.toByteArray())
    }

    private fun open(link: String) = runBlocking { DeepLinkHandler.processDeeplinkData(link, shared, screenModel) }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && !condition()) Thread.sleep(50)
        Thread.sleep(100)
    }

    @Test
    fun songLinkReadFromAQrImageSavesTheSongInTheDrawerFolderAndOpensIt() {
        val song = File(javaClass.getResource("/composeResources/pelvoro.composeapp.generated.resources/files/ffpm-78.txt")!!.toURI())
            .readText().trimEnd()
        val link = "pelvoro://song?file=${pack(song)}&name=${URLEncoder.encode("a/Hira fisaorana.txt", "UTF-8")}"
        val image = File(tmp, "pelvoro-qr-test.png")
        ImageIO.write(generateQRCode(link, 600)!!.toAwtImage(), "png", image)
        assertEquals(link, decodeQRCode(image))

        open(decodeQRCode(image)!!)
        waitFor { shared.songTitle.value == "Hira fisaorana" && !shared.isParsing.value }
        val saved = File(folder, "Hira fisaorana.txt")
        assertEquals(song, saved.readText())
        assertEquals("Hira fisaorana", shared.songTitle.value)
        assertEquals(saved.absolutePath, shared.activeFilePath.value)
    }

    @Test
    fun playlistLinkIsStoredOnceAndStartsOnItsFirstSongAndStanza() {
        waitFor { shared.drawerItems.value.isNotEmpty() }
        val name = "Soir de fête ${System.nanoTime()}" // new on every run of the tests
        val link = "pelvoro://playlist?name=${URLEncoder.encode(name, "UTF-8")}&data=${pack("ffpm78:2; ews77")}"
        open(link)
        waitFor { shared.songTitle.value == "Hira fisaorana" && !shared.isParsing.value }
        assertTrue(shared.playlistNames.value.contains(name), shared.playlistNames.value.toString())
        assertEquals("assets://ffpm-78.txt", shared.activeFilePath.value)
        assertEquals(2, shared.stanza.value)
        assertEquals(listOf(2), shared.playlistStanzas.value)

        // The same name again is refused: nothing is loaded.
        screenModel.loadFromFile("assets://ews-77.txt")
        waitFor { shared.songTitle.value == "Morning Light" && !shared.isParsing.value }
        open(link)
        Thread.sleep(300)
        assertEquals("assets://ews-77.txt", shared.activeFilePath.value)
    }

    @Test
    fun malformedLinksAndImagesWithoutACode() {
        val before = folder.list()?.toSet() ?: emptySet()
        // Not a pelvoro link, or a song link without its file: nothing happens.
        open("https://example.org/song?file=abc&name=x.txt")
        open("pelvoro://song?name=x.txt")
        assertEquals(before, folder.list()?.toSet() ?: emptySet<String>())

        // Data that is not base64 gzip is kept as it is; the parser then asks for the missing metadata.
        open("pelvoro://song?file=abc&name=..%2Fbroken.txt")
        waitFor { shared.missingMetadataModalMessage.value != null }
        assertEquals("abc", File(folder, "broken.txt").readText())
        assertNotNull(shared.missingMetadataModalMessage.value)
        assertFalse(File(folder.parentFile, "broken.txt").exists())

        val blank = File(tmp, "pelvoro-blank-test.png")
        ImageIO.write(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", blank)
        assertNull(decodeQRCode(blank))
    }
}
