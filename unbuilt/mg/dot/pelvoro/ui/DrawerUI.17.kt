/*
 * Builds the body of the transposition dropdown. The top row has two semitone stepper buttons
 * around a status icon, and under it sits a full-width button that either returns to the song's
 * own key or transposes to the target key. The steppers write straight into the caller's
 * MutableState holders: they change displayInterval and copy it into tempInterval, and when the
 * song is transposed to C they first clear transposedFromKey. The bottom button hands every state
 * holder and the screen model to onTransposeClick, which does the actual transposition.
 * isPendingChange affects only the central icon and its tint.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import unnamed.SharedScreenModel

// Content of the transpose dropdown menu: the interval
// stepper buttons, the central transpose icon and the outlined transpose button.
@Composable
private fun ColumnScope.TranspositionDropdownMenuContent(
    isTransposedToC: Boolean,
    songKey: String,
    targetCKey: String,
    isLandscapeMode: Boolean,
    transposedFromKey: MutableState<String?>,
    displayInterval: MutableState<Int>,
    tempInterval: MutableState<Int>,
    sharedScreenModel: SharedScreenModel,
    tempUiKey: String,
    isPendingChange: Boolean,
    isEyeVisible: MutableState<Boolean>
) {
    // Vertical stack with 8dp gaps, centred horizontally, with the stepper row on top and the
    // action button below it.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each stepper writes the new displayInterval into tempInterval right after changing it,
        // so the two values always match after a step. For example, starting at 2, one tap down
        // leaves both at 1. When isTransposedToC is true, the step also resets transposedFromKey
        // to null before moving.
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Step the interval down by one semitone
            IconButton(
                onClick = {
                    if (isTransposedToC) transposedFromKey.value = null
                    displayInterval.value = displayInterval.value - 1
                    tempInterval.value = displayInterval.value
                },
                modifier = Modifier.size(if (isLandscapeMode) 32.dp else 36.dp)
            ) {
            }

            // With a pending change the centre shows a check mark, otherwise a swap arrow. It is a
            // plain Icon with no click handler.
            val centralIcon = if (isPendingChange) Icons.Filled.Check else Icons.Filled.SwapHoriz
            // The pending state uses the theme's tertiary colour, the same colour as the action
            // button's text and border, while the idle icon is fixed white.
            val centralIconColor = if (isPendingChange) MaterialTheme.colorScheme.tertiary else Color.White

            // Sized like the stepper buttons (32dp in landscape, 36dp in portrait) so the three
            // row items line up.
            Box(
                modifier = Modifier.size(if (isLandscapeMode) 32.dp else 36.dp),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = centralIcon,
                    contentDescription = "Transposer",
                    modifier = Modifier.align(Alignment.Center),
                    tint = centralIconColor
                )
            }

            // Step the interval up by one semitone
            IconButton(
                onClick = {
                    if (isTransposedToC) transposedFromKey.value = null
                    displayInterval.value = displayInterval.value + 1
                    tempInterval.value = displayInterval.value
                },
                modifier = Modifier.size(if (isLandscapeMode) 32.dp else 36.dp)
            ) {
            }
        }

        // The label flips on isTransposedToC: once transposed it offers songKey, otherwise
        // targetCKey.
        val buttonText = if (isTransposedToC) "Revenir en $songKey" else "Transposer en $targetCKey"

        // This button only forwards the current flags, keys and state holders, including
        // isEyeVisible and tempUiKey, to onTransposeClick.
        OutlinedButton(
            onClick = {
                onTransposeClick(
                    isTransposedToC = isTransposedToC,
                    sharedScreenModel = sharedScreenModel,
                    tempUiKey = tempUiKey,
                    songKey = songKey,
                    transposedFromKey = transposedFromKey,
                    displayInterval = displayInterval,
                    tempInterval = tempInterval,
                    isEyeVisible = isEyeVisible
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isLandscapeMode) 32.dp else 36.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.tertiary
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f))
        ) {
            // this is the button's content RowScope, passed to the label helper explicitly
            // together with the orientation flag.
            OutlinedButtonLabel(buttonText, isLandscapeMode, this)
        }
    }
}
