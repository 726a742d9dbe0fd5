/*
 * Shows a modal form for describing a new partition: title, author, composer, key, rhythm,
 * language, measure and URL. Each input writes only its own remembered state variable inside
 * NewPartition, and the create button reads all of them at once to build a PartitionMetadata for
 * onCreate. The dialog has no visibility flag of its own; it stays on screen until the caller
 * stops composing it, so both onCreate and onDismissRequest must lead the caller to remove it.
 * isAndroid only chooses between flag and word labels for the language menu, and both sets are
 * mapped back to the same language names on creation.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import mg.dot.pelvoro.solfa.Transpose
import mg.dot.pelvoro.viewmodel.PartitionMetadata
import mg.dot.pelvoro.viewmodel.measureOptions

/**
 * Takes the form result through onCreate and closing requests through onDismissRequest, which is
 * wired to both the dialog's own dismissal and the cancel button. Because nothing here flips a
 * visibility flag, calling onCreate alone leaves the dialog open.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun NewPartition(
    onCreate: (data: PartitionMetadata) -> Unit,
    onDismissRequest: () -> Unit,
    isAndroid: Boolean
) {
    //region colors
    val colors = MaterialTheme.colorScheme
    // All colours are read from the current MaterialTheme colour scheme on each composition, so
    // the form follows light or dark themes without its own palette.
    val CardBg = colors.background
    val FieldBg = colors.surface
    val BorderColor = colors.outline
    val TextPrimary = colors.onSurface
    val TextSecondary = colors.onSurfaceVariant
    val AccentBlue = colors.primary
    // The icon halo and the create button use the primary colour at low alpha, 0.15 and 0.18, so
    // they tint the card background instead of covering it.
    val IconBg = AccentBlue.copy(alpha = 0.15f)
    val ButtonBg = AccentBlue.copy(alpha = 0.18f)
    //endregion
    //region UI var
    var title by remember { mutableStateOf("") }
    // Author, composer and rhythm start empty and are passed on as typed; only the title is
    // checked before creation.
    var author by remember { mutableStateOf("") }
    var composer by remember { mutableStateOf("") }
    var rhythm by remember { mutableStateOf("") }
    // Preselects "4/4". A measure tile is highlighted only when its value equals this string
    // exactly, so no tile starts selected if no option equals "4/4".
    var measure by remember { mutableStateOf("4/4") }
    var key by remember { mutableStateOf("C") }
    var url by remember { mutableStateOf("https://") }
    var keyMenuExpanded by remember { mutableStateOf(false) }
    var langMenuExpanded by remember { mutableStateOf(false) }
    // Remembered once per dialog, so the key menu's order is fixed for as long as the form stays
    // in the composition. Each entry becomes one menu item and its text is assigned to key as-is.
    val availableKeys = remember { Transpose.keyToNumber.toList() }
    //region choix type de langue
    var lang by remember {
        // remember has no key, so the initial language label is chosen on first composition only;
        // if isAndroid later changes, lang keeps its old label until the dialog leaves the
        // composition.
        if (isAndroid)
            mutableStateOf("🇲🇬")
        else
            mutableStateOf("Malagasy")
    }
    // The two lists have the same order and the same meaning; only their labels differ. On
    // Android, flags stand for the English and Malagasy choices, and "Autre" appears in both
    // lists.
    val availableLang = remember {
        if (isAndroid)
            listOf("🇺🇸", "🇲🇬", "Autre")
        else
            listOf("Anglais", "Malagasy", "Autre")
    }
    //endregion
    //endregion
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedContainerColor = FieldBg,
        unfocusedContainerColor = FieldBg,
        cursorColor = AccentBlue,
        focusedBorderColor = AccentBlue,
        unfocusedBorderColor = BorderColor,
        focusedLabelColor = TextSecondary,
        unfocusedLabelColor = TextSecondary,
        focusedPlaceholderColor = TextSecondary,
        unfocusedPlaceholderColor = TextSecondary
    )
    // Stays false throughout, because nothing in NewPartition ever sets it; the measure picker
    // uses tiles rather than a menu.
    var measureMenuExpanded by remember { mutableStateOf(false) }
    // usePlatformDefaultWidth = false lets the Card below set its own width instead of being
    // capped by the platform's dialog width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        )
    ) {
        // widthIn keeps the card between 500 and 800 dp, and then fillMaxWidth takes 90% of the
        // allowed width. In a 1000 dp window, for example, the maximum becomes 800 dp and the card
        // is 720 dp wide. Any pointer handling comes from NewPartitionTapHandler, keyed on Unit,
        // so it is installed once and not restarted on recomposition.
        Card(
            modifier = Modifier
                .widthIn(min = 500.dp, max = 800.dp)
                .fillMaxWidth(0.9f)
                .pointerInput(Unit, NewPartitionTapHandler),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = CardBg),
            elevation = CardDefaults.cardElevation(16.dp),
            border = BorderStroke(1.dp, BorderColor.copy(alpha = 0.2f))
        ) {
            // verticalScroll lets the whole form scroll when the dialog is taller than the window,
            // which keeps the buttons at the bottom reachable.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                //region titre du formulaire
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Fixed 48 dp circle behind the music note icon, tinted with IconBg.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(IconBg, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.MusicNote,
                            contentDescription = "music note title",
                            tint = AccentBlue
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Static heading and subtitle; neither depends on any form state.
                        Text("Nouvelle partition", color = TextPrimary, style = MaterialTheme.typography.titleMedium)
                        Text("Renseigner les informations de la partition", color = TextSecondary , style = MaterialTheme.typography.bodySmall)
                    }
                }
                //endregion
                //region titre
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.titleMedium,
                    label = { Text("Titre") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors
                )
                //endregion
                //region auteur
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Author and composer each have weight 1f, so they split the row's width
                    // equally after the 12 dp gap.
                    OutlinedTextField(
                        value = author,
                        onValueChange = { author = it },
                        modifier = Modifier.weight(1f),
                        textStyle = MaterialTheme.typography.titleMedium,
                        label = { Text("Auteur") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors
                    )
                    OutlinedTextField(
                        value = composer,
                        onValueChange = { composer = it },
                        modifier = Modifier.weight(1f),
                        textStyle = MaterialTheme.typography.titleMedium,
                        label = { Text("Compositeur") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors
                    )
                } // row
                //endregion
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    //region clé de tonalité
                    ExposedDropdownMenuBox(
                        expanded = keyMenuExpanded,
                        onExpandedChange = { keyMenuExpanded = it },
                        modifier = Modifier.weight(1f)
                    ) {
                        // This field is read-only and its onValueChange ignores input, so key
                        // changes only through the menu items below. As the menu anchor it opens
                        // and closes the menu via onExpandedChange.
                        OutlinedTextField(
                            value = key,
                            onValueChange = { },
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryEditable)
                                .fillMaxWidth(),
                            readOnly = true,
                            label = { Text("Clé") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(
                                    expanded = keyMenuExpanded
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = fieldColors
                        )
                        // Tapping outside the open menu only closes it; key keeps its previous
                        // value.
                        ExposedDropdownMenu(
                            expanded = keyMenuExpanded,
                            onDismissRequest = { keyMenuExpanded = false },
                            modifier = Modifier.background(CardBg)
                        ) {
                            // Selecting an item both sets key and closes the menu, so a single tap
                            // completes the choice.
                            availableKeys.forEach { kKey ->
                                DropdownMenuItem(
                                    text = { Text(kKey, color = TextPrimary) },
                                    onClick = {
                                        key = kKey
                                        keyMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    //endregion
                    OutlinedTextField(
                        value = rhythm,
                        onValueChange = { rhythm = it },
                        modifier = Modifier.weight(1f),
                        textStyle = MaterialTheme.typography.titleMedium,
                        label = { Text("Rythme") },
                        placeholder = { Text("Moderato") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors
                    )
                    //region choix type de langue
                    ExposedDropdownMenuBox(
                        expanded = langMenuExpanded,
                        onExpandedChange = { langMenuExpanded = it },
                        modifier = Modifier.weight(1f)
                    ) {
                        // Like the key field, this one is read-only and changes only through menu
                        // selection. It displays the label exactly as it appears in availableLang,
                        // flag or word.
                        OutlinedTextField(
                            value = lang,
                            onValueChange = { },
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryEditable)
                                .fillMaxWidth(),
                            readOnly = true,
                            label = { Text("Langue") },
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(
                                    expanded = langMenuExpanded
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = fieldColors
                        )
                        ExposedDropdownMenu(
                            expanded = langMenuExpanded,
                            onDismissRequest = { langMenuExpanded = false },
                            modifier = Modifier.background(CardBg)
                        ) {
                            // lang stores the shown label, not a normalised language name; that
                            // conversion happens only when the create button is pressed.
                            availableLang.forEach { klang ->
                                DropdownMenuItem(
                                    text = { Text(klang, color = TextPrimary) },
                                    onClick = {
                                        lang = klang
                                        langMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    //endregion
                } // row
                //region mesure
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "Mesure",
                        modifier = Modifier.padding(start = 4.dp),
                        color = TextSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // FlowRow wraps the 70 dp tiles onto further lines when they do not fit the
                    // card's width, with 8 dp between tiles in both directions.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each measureOptions entry is destructured into the value stored in
                        // measure and a style that is shown only in the tooltip. isSelected is
                        // recomputed for every tile on each recomposition, so exactly the tiles
                        // whose value equals measure are highlighted.
                        measureOptions.forEach { (mVal, mStyle) ->
                            val isSelected = measure == mVal
                            // Each tile has its own tooltip state, created inside the loop. The
                            // tooltip text comes from a string template, so mStyle is shown
                            // through its string form.
                            TooltipBox(
                                positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                                tooltip = {
                                    PlainTooltip {
                                        Text("$mStyle")
                                    }
                                },
                                state = rememberTooltipState()
                            ) {
                                // The whole Surface is the click target and sets measure to this
                                // tile's value. A selected tile gets a lightly tinted fill and a
                                // thicker primary-coloured border of 1.5 dp instead of 1 dp.
                                Surface(
                                    selected = isSelected,
                                    onClick = { measure = mVal },
                                    modifier = Modifier
                                        .width(70.dp)
                                        .height(48.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    color = if (isSelected) AccentBlue.copy(alpha = 0.12f)
                                    else FieldBg,
                                    border = BorderStroke(
                                        if (isSelected) 1.5.dp else 1.dp,
                                        if (isSelected) AccentBlue else BorderColor
                                    )
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(horizontal = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        Text(
                                            text = mVal,
                                            color = if (isSelected) AccentBlue else TextPrimary,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                            style = MaterialTheme.typography.bodyLarge
                                        )
                                        // onClick is null, so the radio button only reflects
                                        // isSelected and never handles taps itself; taps go to the
                                        // surrounding Surface.
                                        RadioButton(
                                            selected = isSelected,
                                            onClick = null,
                                            modifier = Modifier.size(20.dp),
                                            colors = RadioButtonDefaults.colors(
                                                selectedColor = AccentBlue,
                                                unselectedColor = TextSecondary
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                //endregion
                //region Url
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.titleMedium,
                    label = { Text("Url") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors
                )
                //endregion
                //region boutons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Cancel and create have weights 1f and 2f, so after the 10 dp gap the create
                    // button gets two thirds of the row's width. Cancel calls onDismissRequest
                    // directly and discards all entered values.
                    OutlinedButton(
                        modifier = Modifier.weight(1f),
                        onClick = onDismissRequest,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
                        border = BorderStroke(0.5.dp, BorderColor)
                    ) { Text("Annuler") }
                    // The language label is converted to a fixed name here. "Malagasy" and the
                    // Malagasy flag both give "Malagasy", "Autre" stays "Autre", and any other
                    // label (the US flag or "Anglais") gives "Anglais". The button is enabled only
                    // while the title has a non-whitespace character, so a title of "   " keeps it
                    // disabled; every other field is sent as it stands.
                    Button(
                        onClick = { onCreate(PartitionMetadata(
                            title = title,
                            author = author,
                            composer = composer,
                            rhythm = rhythm, measure = measure, url = url,
                            key = key, language = when (lang) {
                                "Autre" -> "Autre"
                                "Malagasy" -> "Malagasy"
                                "🇲🇬" -> "Malagasy"
                                else -> "Anglais"
                            }
                        )) },
                        enabled = title.isNotBlank(),
                        modifier = Modifier
                            .weight(2f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ButtonBg,
                            contentColor = AccentBlue,
                            disabledContainerColor = ButtonBg.copy(alpha = 0.4f),
                            disabledContentColor = AccentBlue.copy(alpha = 0.4f)
                        ),
                    ) {
                        // The label is the only content; the button uses the translucent primary
                        // tint, at 40% alpha while disabled.
                        Text("Créer et enregistrer")
                    }
                }
                //endregion
            }
        }
    }
}
