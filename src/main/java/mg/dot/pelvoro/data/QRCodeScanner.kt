package mg.dot.pelvoro.data

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import javax.imageio.ImageIO
import mg.dot.pelvoro.launchFilePicker

/**
 * On desktop the "scanner" is an image picked from disk: its QR code is read and the text handed
 * to onResult. A cancelled pick or an image without a readable code calls nothing.
 */
fun openQRCodeScanner(onResult: (String) -> Unit) {
    launchFilePicker(arrayOf("images/jpeg")) { path ->
        path?.let { decodeQRCode(File(it)) }?.let(onResult)
    }
}

/** The text of the QR code in an image file (zxing), or null when none can be read. */
fun decodeQRCode(file: File): String? {
    return try {
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(ImageIO.read(file))))
        QRCodeReader().decode(bitmap, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (e: Exception) {
        println("Erreur lecture QR Code : ${file.name} ${e.message}")
        null
    }
}
