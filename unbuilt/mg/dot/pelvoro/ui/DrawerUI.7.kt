/*
 * Draws a floating search control and provides a key-to-semitone lookup and a shared fullscreen
 * callback. HoverSearchButton stacks three buttons. Its delete button edits
 * sharedScreenModel.searchCode directly. Its main button leaves opening the search to the caller's
 * onSearchOpened, then asks focusRequester for keyboard focus. The control slides partly aside
 * until it is hovered or a search is active. MyFAB gives the smaller buttons a shared flat,
 * translucent style.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import unnamed.SharedScreenModel

/**
 * All flags and callbacks come from the caller; the only state kept here is whether the pointer is
 * over the control.
 */
@Composable
private fun HoverSearchButton(
    isEditMode: Boolean,
    isQrVisible: Boolean,
    createMode: Boolean,
    isExpanded: Boolean,
    isSearchActive: Boolean,
    textInput: TextFieldValue,
    sharedScreenModel: SharedScreenModel,
    focusRequester: FocusRequester,
    scope: CoroutineScope,
    onSearchOpened: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val isHovered = remember { mutableStateOf(false) }

    // Le bouton est à moitié caché tant qu'il n'est pas survolé ni en recherche
    val offsetX by animateDpAsState(targetValue = if (isHovered.value || isSearchActive) 0.dp else 15.dp)
    // Any one of these four modes hides the whole control, including an active search.
    val shouldBeVisible = !isEditMode && !isQrVisible && !createMode && !isExpanded

    // The pointer loop is keyed on Unit, so it starts once and runs for the element's lifetime. On
    // each event, isHovered becomes true only if the position lies inside the element's own size,
    // so it turns false when the pointer leaves. With no hover and no search, the offset animates
    // to 15 dp.
    AnimatedVisibility(
        visible = shouldBeVisible,
        modifier = modifier
            .padding(top = 15.dp)
            .offset(x = offsetX, y = 0.dp)
            .pointerInput(Unit) { awaitPointerEventScope { while (true) { val event = awaitPointerEvent(); for (change in event.changes) isHovered.value = (change.position.x in 0f..size.width.toFloat() && change.position.y in 0f..size.height.toFloat()) } } }
    ) {
        // Children are drawn on top of each other, aligned to the start edge. The middle button
        // removes the last character of searchCode in an atomic update, and an empty code stays
        // empty.
        Box(contentAlignment = Alignment.CenterStart, modifier = Modifier.height(140.dp)) {

            // 0. LE FOND SOMBRE
            AnimatedVisibility(
                visible = isSearchActive,
                enter = fadeIn(), exit = fadeOut()
            ) {
                // This button's click does nothing; it only serves as a faint backdrop while
                // searching.
                MyFAB(
                    onClick = {},
                    size = 80.dp,
                    icon = Icons.Rounded.Person,
                    isOpaque = false // Grisâtre
                )
            }

            // 1. EFFACER LE DERNIER CARACTÈRE
            MyFAB(
                onClick = { sharedScreenModel.searchCode.update { it.dropLast(1) } },
                size = 40.dp,
                icon = Icons.Rounded.KeyboardArrowDown,
                isOpaque = false
            )

            // 2. BOUTON RECHERCHE
            FloatingActionButton(
                onClick = {
                    scope.launch {
                        // The caller opens the search first. requestFocus throws if the requester
                        // is not attached to a focusable element yet, and the catch keeps that
                        // from crashing the click.
                        onSearchOpened()
                        // On demande le focus au clavier si on veut remplir le champ
                        try { focusRequester.requestFocus() } catch (e: Exception) {}
                    }
                },
                containerColor = Color(0xFF6650a4).copy(alpha=0.8f),
                shape = RoundedCornerShape(25.dp),
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
            ) {
                Text("\uD83D\uDD0F", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
            }
        }
    }
}

/**
 * Maps a key name to its semitones above C. For example, "Ebm" loses its lowercase m, becomes "EB"
 * and yields 3. Only flat spellings are listed, so "C#" or any unknown name returns 0, the same as
 * C.
 */
private fun getIntervalToC(key: String): Int {
    // Le code midi doit être simple, n'écoute pas majeur ou mineur
    val cleanKey = key.removeSuffix("m")
        .trim()
        .uppercase()

    return when (cleanKey) {
        "C" -> 0
        "DB" -> 1
        "D" -> 2
        "EB" -> 3
        "E" -> 4
        "F" -> 5
        "GB" -> 6
        "G" -> 7
        "AB" -> 8
        "A" -> 9
        "BB" -> 10
        "B" -> 11
        else -> 0
    }
}

/**
 * Readers get a do-nothing callback unless an ancestor provides one.
 */
val LocalFullscreenController = staticCompositionLocalOf<(Boolean) -> Unit> { {} }

// --- HELPER FONCTION ---
@Composable // Helper simple pour réutiliser les styles de bouton
private fun MyFAB(
    onClick: () -> Unit,
    size: Dp = 55.dp,
    icon: ImageVector,
    isOpaque: Boolean = true
) {

    // Opaque buttons use 95 % alpha and translucent ones 20 %, and elevation is zero in every
    // state.
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier
            .size(size),
        containerColor = MaterialTheme.colorScheme.onSecondary.copy(alpha = if (isOpaque)0.95f else 0.2f),
        elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
    ) {
        // The icon has no content description and stays 30 dp whether the button is 40 or 80 dp.
        Icon(icon, null, modifier = Modifier.size(30.dp), tint = Color.Black)
    }
}
