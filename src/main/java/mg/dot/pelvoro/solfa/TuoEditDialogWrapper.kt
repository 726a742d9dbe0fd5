/*
 * Builds the edit dialog for one time-unit object and fits a litany label into a pixel width. The
 * wrapper reads the T0 (or U0) line and the N1..N4 lines from the given lines, auto-fixes each
 * voice's note against the template, and gathers notes, lyrics and markers into a TUOEditState for
 * TUODetailDialog. Saving pushes the new state to the shared screen model before calling
 * onSaveSuccess. fitLitanyLabel strips underscores and slashes, then shortens the text behind an
 * ellipsis until it fits.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import mg.dot.pelvoro.TUODetailDialog
import unnamed.SharedScreenModel

/**
 * Captures the one digit or capital letter between "z" and ":", so "z3:" yields "3".
 */
private val blankPrefixRegex = Regex("z([0-9A-Z])[:]")

@Composable
internal fun TuoEditDialogWrapper(
    oneTUO: TimeUnitObject,
    globalIndex: Int,
    currentStanza: Int,
    menuOffset: Offset,
    sharedScreenModel: SharedScreenModel,
    lines: List<String>,
    onDismiss: () -> Unit,
    onSaveSuccess: () -> Unit,
    onIndexChanged: (Int) -> Unit,
    ) {
    val pt = oneTUO.pTemplate

    val template = oneTUO.pTemplate.template
    val u0Idx = lines.indexOfFirst { it.startsWith("U0:") }
    val t0Idx = lines.indexOfFirst { it.startsWith("T0:") }
    // A T0 line wins over U0; with neither, the line is empty and blankPrefix ends up empty.
    val fullLine = if (t0Idx != -1) lines[t0Idx] else if (u0Idx != -1) lines[u0Idx] else ""

    // Extract the full line and remove the first occurrence of '0:'
    val point = fullLine.substringAfter("0:")

    // Find the blank prefix marker in the substring
    val blankPrefix = blankPrefixRegex.find(point)?.groups?.get(1)?.value ?: ""

    // Pre-extract note anchors per voice from 'lines'
    val anchorsByVoice = (0..3).associate { voiceIdx ->
        val prefix = "N${voiceIdx + 1}:"
        val fullLine = lines.find { it.startsWith(prefix) } ?: ""
        voiceIdx to (extractAnchorFromNoteLine(fullLine) ?: "")
    }


    // Auto-fix notes for each voice
    val fixedNoteMap = (0..3).associate { voiceIdx ->
        val rawNote = oneTUO.tuNotes.getOrNull(voiceIdx + 1)?.toString() ?: ""
        voiceIdx to autoFixNote(rawNote, template)
    }

    // Every stanza key from 1 to currentStanza maps to that stanza's lyricsAsMultiString text; a
    // currentStanza below 1 gives an empty map.
    val formattedLyrics = (1..currentStanza).associate { stanza ->
        stanza to oneTUO.lyricsAsMultiString(stanza)
    }.toMutableMap()

    val markers = pt.markerToString()
    val hairPin = oneTUO.hasHairPin()?.toString()

    // Blank markers or hairpin text is dropped so no stray space is joined in; when both are
    // blank, markers is "".
    val editState = TUOEditState(
        tuoIndex = globalIndex,
        notesByVoice = fixedNoteMap,
        originalNotes = fixedNoteMap,
        lyricsByStanza = formattedLyrics,
        originalLyricsByStanza = formattedLyrics,
        templateFragment = template,
        marker = listOfNotNull(markers.ifBlank { null }, hairPin?.ifBlank { null }).joinToString(" "),
        silentDuration = blankPrefix.ifEmpty { "-1" },
        originalSep = oneTUO.sep0,
        sep = oneTUO.sep0,
    )

    val safeOffset = IntOffset(menuOffset.x.roundToInt(), menuOffset.y.roundToInt())

    // Keyed on the model and callback, so the save lambda is rebuilt only when either changes.
    val onSaveTuoUpdates = remember(sharedScreenModel, onSaveSuccess) {
        { newState: TUOEditState ->
            sharedScreenModel.openTUOEditor(newState)
            onSaveSuccess()
        }
    }

    TUODetailDialog(
        editState = editState,
        tuo = oneTUO,
        currentStanza = currentStanza,
        menuPosition = safeOffset,
        globalIndex = globalIndex,
        isEditable = true,
        canAdd = true,
        sharedScreenModel = sharedScreenModel,
        anchorsByVoice = anchorsByVoice,
        onIndexChanged = onIndexChanged,
        onDismiss = onDismiss,
        onSave = onSaveTuoUpdates,

        )
}

fun fitLitanyLabel(
    stars: String,
    rawText: String,
    textMeasurer: TextMeasurer,
    style: TextStyle,
    maxWidthPx: Float
): String {
    val cleanText = rawText.replace(Regex("[_/]"), "")

    fun widthOf(text: String): Int =
        textMeasurer.measure(text = text, style = style).size.width

    var label = stars + cleanText
    // Removing one character per pass, e.g. "Lord have" becomes "Lord hav...", then "Lord ha...",
    // and trimEnd keeps a space from sitting before the ellipsis.
    if (widthOf(label) <= maxWidthPx) return label

    for (i in cleanText.length downTo 1) {
        label = stars + cleanText.take(i).trimEnd() + "..."
        if (widthOf(label) <= maxWidthPx) return label
    }

    // Reached when even a single character plus "..." is too wide.
    return stars // Fallback if even "..." doesn't fit
}
