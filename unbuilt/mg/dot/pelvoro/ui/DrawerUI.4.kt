/*
 * Builds the right-aligned row of floating action buttons shown over the score, picking one of
 * three layouts from the flags it is given. In edit mode it shows undo, save and close. Otherwise
 * it shows a collapsible menu with grid, search, share and MIDI entries. The MIDI player controls
 * can appear in any mode. All state is hoisted: the composable only reads booleans and calls the
 * supplied callbacks, so the caller must update isExpanded, isShareExpanded, showMidiCtrl and the
 * other flags when those callbacks fire. The player, position, volume, scroll state, model and
 * scope are passed through untouched to MidiPlayerControls.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.midi.FMediaPlayer

import unnamed.SharedScreenModel

// ============================================================================
// Main Floating Action Buttons
// ============================================================================

@Composable
private fun MainFloatingActionButtons(
    isEditMode: Boolean,
    isQrVisible: Boolean,
    showMidiCtrl: Boolean,
    isExpanded: Boolean,
    isSearchActive: Boolean,
    isShareExpanded: Boolean,
    onToggleShareExpanded: () -> Unit,
    onUndoEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onCloseEdit: () -> Unit,
    onDescGrid: () -> Unit,
    onAddGrid: () -> Unit,
    onToggleSearch: () -> Unit,
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit,
    onToggleMidiCtrl: () -> Unit,
    onToggleExpandedFAB: () -> Unit,
   // midi control,
    player: FMediaPlayer,
    isPos: Boolean,
    currentPos: Float,
    volumelevel: Float,
    duration: Float,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope
    // end midi control
) {
    // 1. Check if Solfa Keyboard is visible
    val solfaKeyboardState = LocalSolfaKeyboardState.current
    // Both flags must be true. A keyboard that is visible but not running as a dialog leaves every
    // button on screen.
    val isSolfaKeyboardVisible = solfaKeyboardState.isVisible && solfaKeyboardState.isDialogActive

    // The outer row only spans the full width; the inner row does the spacing and alignment.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // spacedBy with Alignment.End packs the buttons against the right edge with 7.dp gaps, so
        // when a button leaves the layout the others close up toward that edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Edit mode takes priority over the QR check and the menu. The MIDI controls further
            // down depend only on showMidiCtrl.
            if (isEditMode) {
                // 2. Wrap Edit Buttons to be invisible if Keyboard is showing
                if (!isSolfaKeyboardVisible) {
                    // All three edit buttons share the same fade, scale and slide-from-the-right
                    // spec. Whether they appear is decided by the surrounding if statements, not
                    // by the visible argument.
                    AnimatedVisibility(visible = true,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // Undo is composed first, so with right alignment it sits leftmost of the
                        // three edit buttons.
                        MyFAB(
                            onUndoEdit, 0.dp,
                            Icons.Filled.Undo,
                            false
                        )
                    }
                    AnimatedVisibility(visible = true,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        MyFAB(onSaveEdit, 0.dp, Icons.Filled.Done, false)
                    }
                    AnimatedVisibility(visible = true,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        MyFAB(onCloseEdit, 0.dp, Icons.Filled.Close, false)
                    }
                }
            } else if(!isQrVisible) {
                // Grid, search and share are left out while the MIDI controls are shown, so the
                // player is not crowded by them.
                if (!showMidiCtrl) {
                    // Grid, search and share all follow isExpanded, so the menu toggle reveals or
                    // hides them together.
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // MyFAB gets onDescGrid as its main click action and onAddGrid separately
                        // through its addGrid parameter.
                        MyFAB(
                            onDescGrid, 0.dp,
                            Icons.Filled.GridView,
                            false,
                            addGrid = onAddGrid
                        )
                    }
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // While search is active, the same button calls onToggleSearch again to
                        // end it. It then shows Close and passes 14.dp instead of 0.dp.
                        MyFAB(
                            onToggleSearch,
                            if (isSearchActive) 14.dp else 0.dp,
                            if (isSearchActive) Icons.Filled.Close else Icons.Filled.Search,
                            false
                        )
                    }
                    // The share button follows the same pattern as search: its icon and second
                    // argument switch on isShareExpanded.
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // The Box anchors the DropdownMenu to the share button, so the menu opens
                        // at that button.
                        Box {
                            MyFAB(
                                onToggleShareExpanded,
                                if (isShareExpanded) 14.dp else 0.dp,
                                if (isShareExpanded) Icons.Filled.Close else Icons.Filled.IosShare,
                                false
                            )

                            // The menu keeps no local state. Tapping outside calls the same
                            // toggle, and the caller must clear isShareExpanded for the menu to
                            // close.
                            DropdownMenu(
                                expanded = isShareExpanded,
                                onDismissRequest = { onToggleShareExpanded() }
                            ) {
                                // Each item runs its action first and then calls
                                // onToggleShareExpanded, the callback that opened the menu, so the
                                // menu closes after a choice.
                                DropdownMenuItem(
                                    text = { Text("Create QR Code") },
                                    onClick = {
                                        onToggleQRCode()
                                        onToggleShareExpanded()
                                    },
                                    leadingIcon = { Icon(Icons.Filled.QrCode, null) }
                                )
                                // The PDF entry follows the same action-then-toggle order as the
                                // QR entry.
                                DropdownMenuItem(
                                    text = { Text("Create PDF") },
                                    onClick = {
                                        onTogglePrint()
                                        onToggleShareExpanded()
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Print, null) }
                                )
                                // Export is reached only through this menu. The other MusicNote
                                // button opens the player controls instead.
                                DropdownMenuItem(
                                    text = { Text("Export as MIDI") },
                                    onClick = {
                                        onExportMidi()
                                        onToggleShareExpanded()
                                    },
                                    leadingIcon = { Icon(Icons.Filled.MusicNote, null) }
                                )
                            }
                        }
                    }
                }

                // While search is active, the MIDI button and the menu toggle are both hidden. The
                // menu therefore cannot be collapsed until search is closed.
                if (!showMidiCtrl && !isSearchActive) {
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                        exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
                    ) {
                        // Unlike its neighbours, this button passes MyDimensions.paddingLarge as
                        // its second argument instead of 0.dp.
                        MyFAB(onToggleMidiCtrl, MyDimensions.paddingLarge, Icons.Filled.MusicNote, false)
                    }
                    // 3. Hide the Main Menu FAB if Keyboard is showing
                    if (!isSolfaKeyboardVisible) {
                        // The menu toggle is not wrapped in AnimatedVisibility, so it shows
                        // whenever this branch runs and the keyboard is hidden. Its icon switches
                        // between Menu and Close with isExpanded.
                        MyFAB(
                            icon = if (isExpanded) Icons.Filled.Close else Icons.Filled.Menu,
                            onClick = onToggleExpandedFAB,
                            it = false
                        )
                    }
                }
            }
            // This block sits outside the edit and QR branches, so the player controls appear
            // whenever showMidiCtrl is true, even in edit mode or with a QR code visible.
            AnimatedVisibility(
                visible = showMidiCtrl,
                enter = fadeIn() + scaleIn() + slideInHorizontally(initialOffsetX = {it}),
                exit = fadeOut() + scaleOut() + slideOutHorizontally(targetOffsetX = {it})
            ) {
                // Every playback value is forwarded unchanged. The caller keeps ownership of the
                // player, the coroutine scope and the solfa scroll state.
                MidiPlayerControls(
                    player = player,
                    isPos = isPos,
                    currentPos = currentPos,
                    volumelevel = volumelevel,
                    duration = duration,
                    solfaScrollState = solfaScrollState,
                    sharedScreenModel = sharedScreenModel,
                    scope = scope
                )
            }
        }
    }
}
