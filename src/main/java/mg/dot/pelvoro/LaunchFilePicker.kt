/*
 * Opens a Swing open-file dialog on the AWT event thread and reports the chosen absolute path
 * through a callback, which runs on that same thread. Only the first MIME type is checked:
 * "text/plain" filters the list to .txt files, and "images/jpeg" filters it to jpg, jpeg and png.
 */
package mg.dot.pelvoro

import java.awt.EventQueue
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

fun launchFilePicker(
    mimeTypes: Array<String>,
    initialDirectory: String? = null,
    onFileSelected: (String?) -> Unit
) {
    EventQueue.invokeLater {

        val fileChooser = JFileChooser()

        if (initialDirectory != null) {
            fileChooser.currentDirectory = File(initialDirectory)
        }
        val isTxt = mimeTypes.getOrNull(0) == "text/plain"
        val isImages = mimeTypes.getOrNull(0) == "images/jpeg"

        // Filtre optionnel
        if (mimeTypes.isNotEmpty()) {
            when {

                isTxt -> {
                    val filter = FileNameExtensionFilter("Fichiers texte", "txt")
                    fileChooser.fileFilter = filter
                }

                isImages -> {
                    val filter = FileNameExtensionFilter("Images", "jpg", "jpeg", "png")
                    fileChooser.fileFilter = filter
                }

            }
        }

        fileChooser.dialogTitle = "Sélectionnez votre fichier"

        // Blocks this event-thread task until the user closes the dialog; with a null parent the
        // dialog is centred on the screen.
        val result = fileChooser.showOpenDialog(null)

        // An approved selection of another type invokes no callback at all; cancel always gets null.
        if (result == JFileChooser.APPROVE_OPTION) {
            val file = fileChooser.selectedFile
            if (isTxt || isImages) {
                onFileSelected(file.absolutePath)
            }

        } else {
            onFileSelected(null)
        }
    }
}
