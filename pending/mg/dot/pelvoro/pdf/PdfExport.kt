package mg.dot.pelvoro.pdf

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mg.dot.pelvoro.FileRepository
import mg.dot.pelvoro.data.GridTUOData

suspend fun exportPdf(
    gridData: GridTUOData,
    songTitle: String,
    measure: String,
    stanza: Int,
    nbStanza:Int,
    songKey: String,
    songAut: String,
    songComp: String,
    songRythm: String,
    settings: PrintSettings,
    fileRepository: FileRepository
) {
    // The PDF is fully built before the save dialog opens, so cancelling still costs the rendering
    // work.
    val (pdfBytes, computedFileName) = generatePdfToBytes(
        gridData, songTitle, measure, stanza,nbStanza,songKey, songAut, songComp,songRythm, settings
    )

    // The save-path picker runs on the main dispatcher because it opens a dialog.
    val chosenPath = withContext(Dispatchers.Main) {
        fileRepository.pickSavePath(computedFileName, "Exporter en PDF")
    }

    // A null path means the user cancelled, so nothing is written.
    if (chosenPath != null) {
        fileRepository.saveLocalFile(chosenPath, pdfBytes)
    }
}
