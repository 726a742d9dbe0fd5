/*
 * Shows an on-screen solfa keyboard over the editor, driven by one shared SolfaKeyboardState.
 * Visibility, position, active voice, current text and the key callbacks all come from that state,
 * and key presses go back through its nullable lambdas. In Android landscape the keyboard floats
 * as a fixed-size panel placed next to the dialog's position, or at an offset the user has dragged
 * it to. Otherwise it is docked along the bottom. Dragging writes customOffset back into the
 * state, and that offset then replaces the computed placement on later compositions.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

@Composable
private fun SolfaKeyboardSection(
    solfaKeyboardState: SolfaKeyboardState,
    isAndroid: Boolean,
    isAndroidLandscape: Boolean,
    isEditMode: Boolean
) {
    // Density converts the state's pixel values, both the dialog position and the drag deltas,
    // into the dp units used for layout.
    val density = LocalDensity.current
    BoxWithConstraints {
        val screenWidth = maxWidth
        val screenHeight = maxHeight

        // Determine if keyboard should be visible
        val visible = solfaKeyboardState.isVisible && solfaKeyboardState.isDialogActive() && isAndroid && isEditMode
        var placedOffset = DpOffset.Zero

        // The enter and exit animations scale the panel from and to 92% while fading, so it grows
        // in place instead of sliding.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn() + scaleIn(initialScale = 0.92f),
            exit = fadeOut() + scaleOut(targetScale = 0.92f),
            modifier = if (isAndroidLandscape) {
                val keyboardWidth = 360.dp
                val keyboardHeight = screenHeight * 0.35f

                // Once the user has dragged the keyboard, customOffset is non-null and the
                // automatic placement below is skipped entirely.
                val effectiveOffset: DpOffset = solfaKeyboardState.customOffset ?: run {
                    val sourceXDp = with(density) { solfaKeyboardState.dialogPosition.x.toFloat().toDp() }
                    val sourceYDp = with(density) { solfaKeyboardState.dialogPosition.y.toFloat().toDp() }

                    // Right of the dialog if there is room, otherwise to its left
                    val spaceOnRight = screenWidth - sourceXDp - 150.dp
                    // Example on an 800dp-wide screen: with the dialog at x 400dp, spaceOnRight is
                    // 800 - 400 - 150 = 250, which is less than 360, so targetX = 400 - 360 - 10 =
                    // 30dp. With the dialog at x 200dp the space is 450 and targetX = 340dp.
                    val targetX = if (spaceOnRight >= keyboardWidth) {
                        sourceXDp + 140.dp
                    } else {
                        (sourceXDp - keyboardWidth - 10.dp).coerceAtLeast(10.dp)
                    }

                    // At the dialog's height if there is room below, otherwise near the bottom edge
                    val spaceBelow = screenHeight - sourceYDp - 50.dp
                    val targetY = if (spaceBelow >= keyboardHeight) {
                        // Even when there is room below, the top is capped so the panel's bottom
                        // keeps a 10dp margin from the screen edge.
                        sourceYDp.coerceAtMost(screenHeight - keyboardHeight - 10.dp)
                    } else {
                        (screenHeight - keyboardHeight - 10.dp).coerceAtLeast(10.dp)
                    }
                    DpOffset(targetX, targetY)
                }
                placedOffset = effectiveOffset

                // Position comes from start and top padding inside the BoxWithConstraints, while
                // width and height stay fixed at the keyboard size.
                Modifier
                    .padding(start = effectiveOffset.x, top = effectiveOffset.y)
                    .width(keyboardWidth)
                    .height(keyboardHeight)
            } else {
                // Outside landscape the keyboard spans the full width and takes the bottom 30% of
                // the available height.
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.3f)
                    .align(Alignment.BottomCenter)
            }
        ) {
            val voiceIdx = solfaKeyboardState.activeVoiceIndex
            val text = solfaKeyboardState.currentText
            val placement = rememberUpdatedState(placedOffset)

            // Each key forwards to the matching state callback, and a key whose callback is null
            // does nothing.
            SolfaKeyboard(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        // Dragging moves the keyboard
                        .pointerInput(Unit) {
                            // Consuming each change keeps the drag away from content underneath.
                            // With no prior custom offset, the first drag starts from the
                            // computed placement. The result is clamped so the whole panel
                            // stays within the screen.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                val current = solfaKeyboardState.customOffset ?: placement.value
                                val dragX = with(density) { dragAmount.x.toDp() }
                                val dragY = with(density) { dragAmount.y.toDp() }
                                solfaKeyboardState.customOffset = DpOffset(
                                    (current.x + dragX).coerceIn(0.dp, (screenWidth - with(density) { size.width.toDp() }).coerceAtLeast(0.dp)),
                                    (current.y + dragY).coerceIn(0.dp, (screenHeight - with(density) { size.height.toDp() }).coerceAtLeast(0.dp))
                                )
                            }
                        },
                isLandscape = isAndroidLandscape,
                voiceIdx = voiceIdx,
                text = text,
                onNoteClick = { note ->
                    solfaKeyboardState.onInsertNote?.invoke(
                        note
                    )
                },
                onTabNextVoice = { solfaKeyboardState.onTabNextVoice?.invoke() },
                onBackspace = { solfaKeyboardState.onBackspace?.invoke() },
                onBuildEdit = { solfaKeyboardState.onBuildEdit?.invoke() },
                onCloseDialog = { solfaKeyboardState.onCloseDialog?.invoke() },
                onSymbolClick = { symbol ->
                    solfaKeyboardState.onInsertSymbol?.invoke(
                        symbol
                    )
                }
            )
        }
    }
}
