package mg.dot.pelvoro.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Returns null instead of throwing when encoding or conversion fails, so callers must handle a
 * missing image.
 */
fun generateQRCode(content: String, size: Int): ImageBitmap? {
    return try {
        val writer = QRCodeWriter()
        // Génère la matrice BitMatrix (remplie de true/false); level M, since the screen lays the
        // logo over the centre and the default level L cannot always restore what it hides.
        val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M))

        // Convertit la matrice en BufferedImage (AWT JVM)
        val bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix)

        // Convertit le BufferedImage en ImageBitmap (Compose)
        bufferedImage.toComposeImageBitmap()
    } catch (e: Exception) {
        // The error is only printed to the console and is otherwise swallowed.
        println("Erreur QR Code Desktop: ${e.message}")
        null
    }
}
