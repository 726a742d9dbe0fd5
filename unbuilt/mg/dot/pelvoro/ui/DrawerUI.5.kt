/*
 * Draws the floating controls for a landscape layout: a row of edit-mode buttons or a collapsible
 * action group, then a MIDI player panel after it, plus a standalone dialog. Visibility is driven
 * entirely by the caller's flags. isEditMode picks between the edit set and the normal set. The
 * normal set also needs the QR view hidden, the MIDI panel closed and search inactive. Button
 * clicks only invoke callbacks. The exception is the player panel, which calls FMediaPlayer
 * directly and reports the playing state to SharedScreenModel so both stay in step.
 */
package mg.dot.pelvoro.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShareLocation
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import mg.dot.pelvoro.midi.FMediaPlayer
import unnamed.SharedScreenModel

// Landscape floating action buttons: the edit-mode actions, the expandable action row,
// and the MIDI player panel shown when the MIDI controls are toggled on.
@Composable
private fun LandscapeFloatingActionButtons(
    isEditMode: Boolean,
    isQrVisible: Boolean,
    showMidiCtrl: Boolean,
    isExpanded: Boolean,
    isSearchActive: Boolean,
    isShareExpanded: Boolean,
    leftCutoutWidth: Dp,
    onToggleShareExpanded: () -> Unit,
    onUndoEdit: () -> Unit,
    onSaveEdit: () -> Unit,
    onCloseEdit: () -> Unit,
    onDescGrid: () -> Unit,
    onAddGrid: () -> Unit,
    onToggleQRCode: () -> Unit,
    onTogglePrint: () -> Unit,
    onExportMidi: () -> Unit,
    onToggleMidiCtrl: () -> Unit,
    onToggleExpandedFAB: () -> Unit,
    player: FMediaPlayer,
    isPos: Boolean,
    currentPos: Float,
    volumelevel: Float,
    duration: Float,
    solfaScrollState: ScrollState,
    sharedScreenModel: SharedScreenModel,
    scope: CoroutineScope
) {
    // The start padding adds 70dp to the measured left cutout so the buttons start past the cutout
    // and that extra margin; the buttons then pack from the start edge 8dp apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = leftCutoutWidth + 70.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.Start),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ── EDIT MODE buttons ──
        if (isEditMode) {
            // visible is constant, so each edit button's enter transition plays once, when the
            // if-branch enters composition on switching into edit mode.
            AnimatedVisibility(
                visible = true,
                enter = fadeIn() + scaleIn() + slideInHorizontally { it },
                exit = fadeOut() + scaleOut() + slideOutHorizontally { it }
            ) {
                EditFAB(
                    icon = Icons.Default.Undo,
                    iconName = "Undo",
                    iconTint = MaterialTheme.colorScheme.inverseOnSurface,
                    onClick = onUndoEdit
                )
            }
            // Same entrance as Undo; the three edit buttons animate independently but share one
            // transition spec.
            AnimatedVisibility(
                visible = true,
                enter = fadeIn() + scaleIn() + slideInHorizontally { it },
                exit = fadeOut() + scaleOut() + slideOutHorizontally { it }
            ) {
                EditFAB(
                    icon = Icons.Default.Save,
                    iconName = "Save",
                    iconTint = MaterialTheme.colorScheme.inverseOnSurface,
                    onClick = onSaveEdit
                )
            }
            // Close uses outlineVariant instead of inverseOnSurface, setting it apart from Undo
            // and Save.
            AnimatedVisibility(
                visible = true,
                enter = fadeIn() + scaleIn() + slideInHorizontally { it },
                exit = fadeOut() + scaleOut() + slideOutHorizontally { it }
            ) {
                EditFAB(
                    icon = Icons.Default.Close,
                    iconName = "Close",
                    iconTint = MaterialTheme.colorScheme.outlineVariant,
                    onClick = onCloseEdit
                )
            }
        } else {
            // ── NORMAL menu: shown when NOT in edit mode and QR not showing ──
            if (!isQrVisible) {
                // With the MIDI panel open or search active, this whole group leaves composition
                // outright, so its exit transitions do not run in that case.
                if (!showMidiCtrl && !isSearchActive) {
                    // The first three groups below share the isExpanded flag, so they appear and
                    // disappear together, each sliding in from its own width.
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + slideInHorizontally { it } + scaleIn(),
                        exit = fadeOut() + slideOutHorizontally { it } + scaleOut()
                    ) {
                        // The grid buttons are wrapped in an inner Row so they animate as one unit
                        // while keeping the 8dp gap.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DescGridFAB(onClick = onDescGrid)
                            AddGridFAB(onClick = onAddGrid)
                        }
                    }
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + slideInHorizontally { it } + scaleIn(),
                        exit = fadeOut() + slideOutHorizontally { it } + scaleOut()
                    ) {
                        // isEditMode is passed as false because this branch only runs outside edit
                        // mode, which keeps the Print item enabled here.
                        ShareFAB(
                            isEditMode = false,
                            isShareExpanded = isShareExpanded,
                            onToggleShareExpanded = onToggleShareExpanded,
                            onToggleQRCode = onToggleQRCode,
                            onTogglePrint = onTogglePrint,
                            onExportMidi = onExportMidi
                        )
                    }
                    AnimatedVisibility(
                        visible = isExpanded,
                        enter = fadeIn() + slideInHorizontally { it } + scaleIn(),
                        exit = fadeOut() + slideOutHorizontally { it } + scaleOut()
                    ) {
                        // Clicking this asks the caller to set showMidiCtrl; once it is true, the
                        // group above is removed and the player panel below is shown.
                        MidiCtrlFAB(onClick = onToggleMidiCtrl)
                    }
                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn() + slideInHorizontally { it } + scaleIn(),
                        exit = fadeOut() + slideOutHorizontally { it } + scaleOut()
                    ) {
                        // This button stays visible whether or not the group is expanded, so the
                        // user can always toggle the rest of the group.
                        ExpandFAB(onClick = onToggleExpandedFAB)
                    }
                }
            }
        }
    }
    // This panel sits outside the Row and is emitted after it in the caller's layout; it depends
    // only on showMidiCtrl, not on edit mode or the QR flag.
    AnimatedVisibility(
        visible = showMidiCtrl,
        enter = fadeIn() + slideInHorizontally { it } + scaleIn(),
        exit = fadeOut() + slideOutHorizontally { it } + scaleOut()
    ) {
        // isPos serves both as the displayed playing state and as the switch for the play/pause
        // toggle below.
        PlayerCtrl(
            mediaPlayer = player,
            isPlaying = isPos,
            currentPosition = currentPos,
            totalDuration = duration,
            volumeLevel = volumelevel,
            onPlayPause = {
                if (isPos) {
                    // Pause first, then record false in the shared model so observers see the
                    // stopped state only after the player has paused.
                    player.pause()
                    sharedScreenModel.updatePlaying(false)
                } else {
                    // Playback receives the solfa ScrollState and the caller's CoroutineScope, so
                    // the player can drive the score's scrolling from that scope while it plays.
                    player.playMidiV2(
                        partitionSolfaScroller = solfaScrollState,
                        scope = scope
                    )
                    // The model is marked playing after the start call returns; no completion or
                    // failure of playback is awaited here.
                    sharedScreenModel.updatePlaying(true)
                }
            },
            onStop = {
                player.stop()
                sharedScreenModel.updatePlaying(false)
            }
        )
    }
}

/**
 * Shows a grid action whose glyph is drawn in the user's chosen solfege font instead of a Material
 * icon.
 */
@Composable
private fun DescGridFAB(onClick: () -> Unit) {
    // The font is looked up on every recomposition from the stored MusicFonts preference, after
    // requireNotNull is applied to it.
    val fontFamily = FontHelper().getSolfegeFonts(
        fontFamily = AppX.getUserPreference().MusicFonts.requireNotNull()
    )
    FloatingActionButton(
        onClick = onClick,
        modifier = Modifier.padding(bottom = 8.dp),
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.outline
    ) {
        // The escaped surrogate pair forms one character that only renders as intended with the
        // solfege font loaded above; the text colour is set both in the copied style and directly,
        // both to inverseOnSurface.
        Text(
            text = "\uD834\uDD22", fontFamily = fontFamily,
            style = Typo.headlineMedium.copy(color = MaterialTheme.colorScheme.inverseOnSurface),
            color = MaterialTheme.colorScheme.inverseOnSurface,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
    }
}

/**
 * Shows a modal card with a heading, a QR icon and a second message; it closes only through
 * onDismissRequest, which the Dialog calls on outside taps or back presses.
 */
@Composable
fun RegisterDialog(onDismissRequest: () -> Unit, topText: String, bottomText: String) {
    Dialog(onDismissRequest = onDismissRequest) {
        // Height is fixed at 250dp, so long topText or bottomText is constrained to that card
        // height.
        Card(
            modifier = Modifier.height(250.dp).fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.inverseSurface
            )
        ) {
            // Centring on both axes keeps the short content in the middle of the fixed-height
            // card.
            Column(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(topText, style = Typo.titleLarge, textAlign = TextAlign.Center)
                Spacer(Modifier.height(10.dp))
                // The QR icon is decorative, so it has no content description; the two texts carry
                // the meaning.
                Icon(Icons.Default.QrCode2, contentDescription = null, modifier = Modifier.size(64.dp))
                Text(
                    bottomText,
                    style = Typo.bodyLarge.copy(color = MaterialTheme.colorScheme.outlineVariant),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
