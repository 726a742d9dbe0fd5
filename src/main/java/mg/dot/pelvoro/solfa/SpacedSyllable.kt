/*
 * Draws crescendo and decrescendo hairpins beneath a note cell, pads lyric syllables with
 * non-breaking spaces so they fit a note's pixel width, and wraps editor state kept in Compose
 * MutableState objects in small read and write helpers. Hairpin coordinates are relative to the
 * current DrawScope, whose width is treated as one block, so earlier blocks lie at negative x. The
 * save handler launches saveSourceCoroutine on the IO dispatcher with the chosen path and the code
 * state. The edit handler opens the TUO editor with the new state and then runs the caller's
 * success callback.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mg.dot.pelvoro.viewmodel.SolfaScreenModel
import unnamed.SharedScreenModel

/**
 * Width in pixels of the string laid out on one unwrapped line.
 */
fun fitLitanyLabelWidthOf(textMeasurer: TextMeasurer, style: TextStyle, s: String): Int {
    return textMeasurer.measure(s, style, softWrap = false, maxLines = 1).size.width
}

fun spacedSyllable(noteWidthPx: Float,
                   spaceWidthPx: Int,
                   textMeasurer: TextMeasurer, style: TextStyle,
                   currentSyl: String,
                   allT: List<MutableList<String>>,
                   sIndex: Int, index: Int
): Pair<String, Alignment> {
    /**
     * Complète la syllabe avec des espaces insécables selon la largeur de la note,
     * et renvoie le texte obtenu avec son alignement.
     */
    var finalAligns: Pair<String, Alignment> = currentSyl to Alignment.Center
    // An empty syllable or a non-positive width returns the syllable unchanged and centred.
    if (currentSyl.isEmpty() || noteWidthPx <= 0 || spaceWidthPx <= 0) return finalAligns
    val currentWidth = textMeasurer.measure(currentSyl, style, softWrap = false, maxLines = 1).size.width
    // Neighbouring syllables are taken from the same column index in the next and previous rows of
    // allT; a missing row or column counts as "".
    val nextSyllable = allT.getOrNull(sIndex + 1)?.getOrNull(index)
        ?: ""
    val prevSyllable = if (sIndex > 0) allT.getOrNull(sIndex - 1)?.getOrNull(index) ?: "" else ""

    val excessPx = currentWidth - noteWidthPx
    val isExcess = excessPx > 0f

    var aligns = Alignment.Center
    val resultText = if (isExcess) {
        // One space more than the overflow needs. Example: 25 px excess with 10 px spaces gives 2
        // + 1 = 3 spaces.
        val spacesNeeded = (excessPx / spaceWidthPx.toFloat()).toInt() + 1
        val rightSpaces = spacesNeeded
        // Syllabe suivante plus courte que la précédente ? -> "     XYX"

        if (nextSyllable.length < prevSyllable.length) {
            // Padding on the left pushes the syllable to the right edge; either side receives the
            // same count.
            val leftSpaces = spacesNeeded
            "\u00A0".repeat(leftSpaces) + currentSyl
        } else {
            // Sinon -> "XYX      "
            currentSyl + "\u00A0".repeat(rightSpaces)
        }
    } else {
        // Syllabe plus courte que la note : on complète avec des espaces après
        val totalSpacesPossible = (noteWidthPx / spaceWidthPx.toFloat()).toInt()
        // The length of the syllable in characters plus 4 is used as its space count. Example: a
        // 200 px note with 10 px spaces allows 20 spaces; "la" uses 6, so 14 spaces are appended.
        val currentSpacesUsed = currentSyl.length + 4

        val targetSpacesAfter = totalSpacesPossible - currentSpacesUsed
        if (targetSpacesAfter > 0) {
            aligns = Alignment.TopStart
            val padding = "\u00A0".repeat(targetSpacesAfter)
            currentSyl + padding
        } else {
            currentSyl
        }
    }
    // Only the padded short syllable is returned with TopStart; every other case keeps Center.
    return resultText to aligns
}

/**
 * Each read or write helper gets or sets .value of the given MutableState, so any composable that
 * reads it recomposes after a write.
 */
private fun readOriginalPath(originalPath: MutableState<String>): String {
    return originalPath.value
}

private fun writeOriginalPath(originalPath: MutableState<String>, value: String) {
    originalPath.value = value
}

fun readCurrentTempFile(currentTempFile: MutableState<File>): File {
    return currentTempFile.value
}

fun writeCurrentTempFile(currentTempFile: MutableState<File>, value: File) {
    currentTempFile.value = value
}

fun readCodeContent(codeContent: MutableState<String>): String {
    return codeContent.value
}

fun writeCodeContent(codeContent: MutableState<String>, value: String) {
    codeContent.value = value
}

private fun readPreviousCodeContentBeforeBuild(previousCodeContentBeforeBuild: MutableState<String>): String {
    return previousCodeContentBeforeBuild.value
}

private fun writePreviousCodeContentBeforeBuild(previousCodeContentBeforeBuild: MutableState<String>, value: String) {
    previousCodeContentBeforeBuild.value = value
}

private fun readTextLayoutResult(textLayoutResult: MutableState<TextLayoutResult?>): TextLayoutResult? {
    return textLayoutResult.value
}

private fun writeTextLayoutResult(textLayoutResult: MutableState<TextLayoutResult?>, value: TextLayoutResult?) {
    textLayoutResult.value = value
}

private fun onCodeChanged(codeContent: MutableState<String>, it: String) {
    codeContent.value = it //écriture du codage modifié
}

private fun onEditSaved(
    sharedScreenModel: SharedScreenModel,
    onSaveSuccess: () -> Unit, newState: TUOEditState
) {
    // The editor is opened with the new state before onSaveSuccess runs.
    sharedScreenModel.openTUOEditor(newState)
    onSaveSuccess()
}

/**
 * Reading value during composition subscribes the caller, so a changed timestamp list triggers
 * recomposition.
 */
private fun readTuoTimestamps(tuoTimestamps: State<List<Long>>): List<Long> {
    return tuoTimestamps.value
}

private fun readActiveRowIndex(activeRowIndex: State<Int>) = activeRowIndex.value

fun readAbModeState(abModeState: State<SharedScreenModel.ABModeState>) = abModeState.value

private fun readLoopingState(loopingState: State<SharedScreenModel.LoopRange>) = loopingState.value

private fun readMenuOffset(menuOffset: MutableState<Offset>): Offset {
    return menuOffset.value
}

fun writeMenuOffset(menuOffset: MutableState<Offset>, offset: Offset) {
    menuOffset.value = offset
}

private fun readIsHovered(isHovered: State<Boolean>) = isHovered.value

private fun readHairPinState(hairPinState: State<SharedScreenModel.HairPinEditState?>) = hairPinState.value

private fun readCurrentInterval(currentInterval: State<Int>) = currentInterval.value
