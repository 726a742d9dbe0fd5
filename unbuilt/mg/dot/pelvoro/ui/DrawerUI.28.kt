/*
 * Draws a round search toggle that sits partly off its slot until the pointer hovers over it, then
 * slides fully into view. The hover flag lives in local state and drives an animated horizontal
 * offset. The open or closed search state comes from the caller through isSearchActive and is
 * changed only through SharedScreenModel. A private FloatingActionButton helper draws an icon
 * button at a fixed size with optional translucency. A composition local carries a fullscreen
 * toggle callback.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.SharedScreenModel

@Composable
fun HoverSearchButton(
    isEditMode: Boolean,
    isQrVisible: Boolean,
    createMode: Boolean,
    isExpanded: Boolean,
    isSearchActive: Boolean,
    textInput: TextFieldValue,
    sharedScreenModel: SharedScreenModel,
    focusRequester: FocusRequester,
    scope: CoroutineScope,
    onSearchOpened: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isHovered by remember { mutableStateOf(false) }
    // When the pointer is away, the button shifts 40.dp to the right, hiding part of it. When
    // hovered, the offset animates back to 0.dp.
    val offsetX by animateDpAsState(
        targetValue = if (isHovered) 0.dp else 40.dp
    )

    Box(
        modifier = modifier
            .offset(x = offsetX)
            .pointerInput(Unit) {
                // Keying pointerInput on Unit starts this loop once and keeps it for the Box's
                // lifetime instead of restarting it on recomposition.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Only Enter and Exit change the hover flag. Press, Move and other event
                        // types fall through the when without any effect.
                        when (event.type) {
                            PointerEventType.Enter -> isHovered = true
                            PointerEventType.Exit -> isHovered = false
                        }
                    }
                }
            }
    ) {
        // The button is shown only when edit, QR, create and expanded modes are all off.
        AnimatedVisibility(visible = !isEditMode && !isQrVisible && !createMode && !isExpanded) {
            IconButton(
                onClick = {
                    if (isSearchActive) {
                        // Closing also clears the search text, so the next time the menu opens it
                        // starts empty.
                        sharedScreenModel.showSearchMenu(false)
                        sharedScreenModel.updateSearchTxt("")
                    } else {
                        sharedScreenModel.showSearchMenu(true)
                        // onSearchOpened runs only when the menu opens, and before the focus
                        // request is launched.
                        onSearchOpened()
                        // Gives the search field focus once the menu is shown
                        scope.launch {
                            // The request runs in a coroutine on the caller's scope, so it happens
                            // after the click handler returns.
                            focusRequester.requestFocus()
                        }
                    }
                },
                modifier = Modifier
                    .size(55.dp)
                    .alpha(0.6f)
                    .background(MaterialTheme.colorScheme.tertiary, CircleShape)
            ) {
                Icon(
                    imageVector = if (isSearchActive) Icons.Default.Close else Icons.Default.Search,
                    contentDescription = "Search button",
                    tint = MaterialTheme.colorScheme.onTertiary
                )
            }
        }
    }
}

/**
 * Draws a fixed-size FAB whose content description is built from icon.name. isOpaque switches
 * alpha between 1f and the default 0.6f.
 */
@Composable
private fun MyFAB(
    onClick: () -> Unit,
    size: Dp,
    icon: ImageVector,
    isOpaque: Boolean = false
) {
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier
            .size(size)
            .alpha(if (isOpaque) 1f else 0.6f)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = "FAB ${icon.name}",
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)
        )
    }
}

// Does nothing when no fullscreen controller is provided
val LocalFullscreenController = staticCompositionLocalOf<(Boolean) -> Unit> { { _ -> } }
