/*
 * Checks that the share link built from the longest bundled song decodes correctly from a
 * generated QR code. The link is gzip-compressed and URL-safe Base64 without padding. It is tested
 * at every size from 255 to 425 px in 5 px steps, with the centre blanked white where the logo
 * sits. Each image is written to the same temporary PNG, which decodeQRCode then reads back.
 */
package mg.dot.pelvoro.ui

import androidx.compose.ui.graphics.toAwtImage
import java.awt.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO
import mg.dot.pelvoro.data.decodeQRCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class QRTest {
    @Test
    fun songCodeOfTheLongestBundledSongReadsBackUnderTheLogoAtEverySizeTheSheetUses() {
        val song = File(javaClass.getResource("/composeResources/pelvoro.composeapp.generated.resources/files/ews-77.txt")!!.toURI())
            .readText().trimEnd()
        val bos = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer, before bos is read.
        GZIPOutputStream(bos).use { it.write(song.toByteArray()) }
        // The link as QRDisplay builds it.
        val link = "pelvoro://song?file=${Base64.getUrlEncoder().withoutPadding().encodeToString(bos.toByteArray())}&name=ews-77.txt"
        val file = File(System.getProperty("java.io.tmpdir"), "pelvoro-qr-size-test.png")
        // From the 800x600 start window (255 px) to full screen (425 px); QRDisplay hides the centre
        // 18% under the logo.
        for (size in 255..425 step 5) {
            val image = generateQRCode(link, size)!!.toAwtImage()
            val logo = size * 18 / 100
            // Blanks a centred white square; for example, at 255 px the logo is 255 × 18 / 100 =
            // 45 px, drawn from (105, 105).
            image.createGraphics().apply { color = Color.WHITE; fillRect((size - logo) / 2, (size - logo) / 2, logo, logo) }
            ImageIO.write(image, "png", file)
            assertEquals(link, decodeQRCode(file), "size $size")
        }
    }
}
