/*
 * Shows a song's key, shifted by a transposition interval, as a tappable label that opens a
 * dropdown menu. The interval comes from a flow on the shared screen model. The local states are
 * remembered against the file content, so they start again when a new file is loaded. Their state
 * holders are handed to the menu content and dismiss helpers.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import mg.dot.pelvoro.solfa.Transpose
import mg.dot.pelvoro.viewmodel.SolfaScreenModel

import unnamed.SharedScreenModel

@Composable
private fun TranspositionDropdown(
    songKey: String,
    fileContent: String,
    sharedScreenModel: SharedScreenModel,
    solfaScreenModel: SolfaScreenModel,
    sharedInteractionSource: MutableInteractionSource,
    isLandscapeMode: Boolean,
) {
    // Any update to the shared interval recomposes this function and feeds the states that follow.
    val transposeInterval by sharedScreenModel.transpositionInterval.collectAsState()

    // LOGIQUE D'AFFICHAGE
    val displayIntervalState = remember(fileContent) { mutableStateOf(transposeInterval) }
    var displayInterval by displayIntervalState
    // Keyed also on the shared interval, so any change to that interval replaces the pending value
    // with the applied one.
    val tempIntervalState = remember(fileContent, transposeInterval) { mutableStateOf(transposeInterval) }
    var tempInterval by tempIntervalState

    val transposedFromKeyState = remember(fileContent) { mutableStateOf<String?>(null) }
    var transposedFromKey by transposedFromKeyState
    val isEyeVisibleState = remember { mutableStateOf(false)}
    var isEyeVisible by isEyeVisibleState
    // A trailing "m" in either case marks a minor key: "Am" gives base "A", and the "m" is added
    // back to the label.
    val isMinor = songKey.endsWith("m", ignoreCase = true)
    val baseKey = if (isMinor) songKey.dropLast(1) else songKey
    val keysList = Transpose.keyToNumber
    // A base key missing from the list falls back to index 0.
    val keyInt = keysList.indexOf(baseKey).takeIf { it != -1 } ?: 0
    // Kotlin's % keeps the sign, so index 1 with interval -3 gives -2, which the next line turns
    // into 10.
    val displayNumber = (keyInt + displayInterval) % 12
    val displayKeyName = keysList[if (displayNumber < 0) displayNumber + 12 else displayNumber]
    val labelText = if (isMinor) "$displayKeyName" + "m" else displayKeyName
    val originalKey = if (isMinor) "Cm" else "C"
    // True only while a source key is recorded and a nonzero interval is applied.
    val isTransposedToCOnLabel =
        transposedFromKey != null && transposeInterval != 0
    // A pending value that differs from the applied one counts only when the label is not in the
    // transposed-to-C state.
    val isPendingTransposition = (tempInterval != transposeInterval && !isTransposedToCOnLabel)
    val isTransposing = (transposeInterval == 0)

    // Réinitialisation quand la transposition est annulée
    LaunchedEffect(transposeInterval) {
        if (transposeInterval == 0) {
            transposedFromKey = null
            displayInterval = 0
        }
    }
    Box(modifier = if (isLandscapeMode) Modifier.padding(vertical = 4.dp) else Modifier.padding(end = 16.dp),
        contentAlignment = if (isLandscapeMode) Alignment.Center else Alignment.TopCenter) {
        Row(modifier = if (isLandscapeMode) Modifier.wrapContentSize() else Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Tapping the label toggles the menu with no ripple. The label stays white only when
            // no interval is applied, nothing is pending and no source key is recorded.
            Text(
                text = labelText,
                modifier = Modifier
                    .clickable(
                        interactionSource = sharedInteractionSource, indication = null,
                        onClick = { isEyeVisible = !isEyeVisible
                        }
                    )
                    .then(
                        if (isLandscapeMode) {
                            Modifier.padding(vertical = 4.dp)
                        } else {
                            Modifier.width(65.dp)
                        }
                    ),
                color = if (!isTransposing || isPendingTransposition || isTransposedToCOnLabel) MaterialTheme.colorScheme.tertiary
                else Color.White,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                style = if (isLandscapeMode)
                    MaterialTheme.typography.titleMedium else MaterialTheme.typography.displaySmall
            )
        }
        // The dismiss helper and the menu content receive the state holders, so they can reset them.
        DropdownMenu(
            expanded = isEyeVisible,
            onDismissRequest = { // ON DISMISS
                onDismissMenu(isTransposedToCOnLabel,transposeInterval, tempIntervalState, displayIntervalState, isEyeVisibleState)
                isEyeVisible = false
            },
            modifier = Modifier
                .padding(12.dp),
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xFF2C3135).copy(alpha = 0.75f)
        ) {
            // The menu's scope is passed on so the helper can emit items inside this menu.
            menuContent(isTransposedToCOnLabel, songKey, originalKey, isLandscapeMode, transposedFromKeyState,
                displayIntervalState, tempIntervalState, sharedScreenModel, displayKeyName, isPendingTransposition, isEyeVisibleState, this@DropdownMenu
            )
        }
    }

}
