/*
 * Defines a fixed catalogue of musical notation markers in titled groups and shows it in a
 * floating popup from which the user picks one marker, returned as a string. MarkerPopup holds the
 * index of the single open group and passes it to ExpandableGroup, which draws each group as a
 * collapsible header over a wrapping grid of markers. A tap on a plain marker returns its
 * abbreviation. An editable marker joins its abbreviation to a value picked from a dropdown or
 * typed as digits, and returns it when the check button is pressed. Each selection first reaches
 * the caller's callback and then closes the popup. getAllMarker gives the same catalogue as a flat
 * list of abbreviations.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import mg.dot.pelvoro.viewmodel.measureOptions

/**
 * Catalogue shown in the popup, in display order. Positional Marker arguments are abbreviation
 * then description. Markers with canEditValue get an input, seeded from defaultValue. That input
 * is a dropdown when options is non-empty and a digits-only text field otherwise.
 */
private val markerGroups = listOf(
    MarkerGroup("Nuances", listOf(
        Marker("ppp",    "Très très doux"),
        Marker("pp",     "Pianissimo"),
        Marker("p",      "Piano"),
        Marker("mp",     "Mezzo piano"),
        Marker("mf",     "Mezzo forte"),
        Marker("f",      "Forte"),
        Marker("ff",     "Fortissimo"),
        Marker("fff",    "Très très fort"),
        Marker("cres.",  "Augmenter progressivement le volume"),
        Marker("<",      "Crescendo"),
        Marker("decresc.", "Diminuer progressivement le volume"),
        Marker("dim.",   "Diminuendo"),
        Marker(">",      "Decrescendo"),
        Marker("poco",   "Un peu (modifie la nuance suivante)"),
        Marker("organa", "Style ornementé"),
        Marker("sf",     "Accent soudain"),
        Marker("sfz",    "Sforzato"),
        Marker("fz",     "Forzando"),
        Marker("rfz",    "Rinforzando"),
        Marker("fp",     "Forte puis immédiatement piano"),
        Marker("pf",     "Piano puis forte"),
        Marker("sub.p",  "Subito piano"),
        Marker("sub.f",  "Subito forte"),

    )),

    MarkerGroup("Tempo", listOf(
        Marker("𝄐",    "Point d'orgue"),
        Marker("Largh.", "Très très lent"),
        Marker("Grave",  "Très lent et solennel"),
        Marker("Largo",  "Large et lent"),
        Marker("Lento",  "Lent"),
        Marker("Adagio", "Assez lent"),
        Marker("And.",  "Andante"),
        Marker("Mod.", "Moderato"),
        Marker("Alleg.",   "Allegretto"),
        Marker("All.",   "Allegro"),
        Marker("Viv.", "Vivace"),
        Marker("Presto", "Très rapide"),
        Marker("Prestiss.", "Extrêmement rapide"),
        Marker("accel.", "Accélérer progressivement"),
        Marker("rit.", "Ralentir progressivement"),
        Marker("rall.", "Ralentir"),
        Marker("riten.", "Retenir le tempo"),
        Marker("string.", "Presser le tempo"),
        Marker("♩:", canEditValue = true, description = "Changement tempo", defaultValue = "60"),
        Marker("allarg.",  "Élargir le tempo"),
        Marker("a_tempo",  "Retour au tempo initial"),
        Marker("Tempo I",  "Retour au premier tempo"),
        Marker("rubato", "Tempo libre"),
        Marker("meno_mosso", "Moins rapide"),
        Marker("più_mosso",  "Plus rapide"),
    )),

    MarkerGroup("Reprises", listOf(
        Marker("D.C.",  "Da Capo"),
        Marker("D.C.Fin", "Retour au début jusqu'à Fine"),
        Marker("D.C.alCoda", "Retour au début puis aller à la Coda"),
        Marker("D.S.",  "Retour au Segno"),
        Marker("End", "Fin"),
        Marker("D.S.Fin", "Retour au Segno jusqu'à Fine"),
        Marker("Farany",     "Fin"),
        Marker("$", "Segno"),
        Marker("Fine", "Fin"),
        Marker("Fiverenana", "Réfrain"),
        Marker("Isan'andininy", "Réfrain"),
        Marker("Fin", "Fin"),
        Marker("𝄌",      "Coda"),
        Marker("To_Coda", "Aller à la Coda"),
        Marker("||:", "Début de reprise"),
        Marker(":||", "Fin de reprise"),
        Marker("Bis", "Rejouer"),
    )),

    MarkerGroup("Tonalité", listOf(
        Marker(abbr = "Dô dia",canEditValue = true, options = Transpose.keyToNumber, description = "Modulation", defaultValue = "C"),
    )),

    MarkerGroup("Mesure", listOf(
        Marker(
            "m:",
            canEditValue = true,
            description = measureOptions.firstOrNull { it.first == "4/4" }?.second ?: "",
            defaultValue = "4/4",
            options = measureOptions.map { it.first }
        )
    ))

)

/**
 * Flattens every group into its abbreviations and drops the two editable markers "♩:" and "Dô
 * dia", while "m:" stays in. Sorting by length puts longer abbreviations ahead of their prefixes:
 * "ppp" (3) before "pp" (2) before "p" (1), and "D.C.Fin" (7) before "D.C." (4). The sort is
 * stable, so equal lengths keep catalogue order.
 */
fun getAllMarker() = markerGroups
    .flatMap { it.markers }
    .map { it.abbr }
    .filter { it !="♩:" && it != "Dô dia" }
    .sortedByDescending { it.length }



/**
 * Shows the grouped catalogue at menuPosition. onMarkerSelected receives the chosen text, and
 * onDismiss is called whenever the popup should close, including right after a selection.
 */
@Composable
fun MarkerPopup(
    menuPosition: IntOffset,
    onDismiss: () -> Unit,
    onMarkerSelected: (String) -> Unit,
) {
    // Index of the one open group, or null when all are collapsed. Keeping a single index means
    // opening one group closes any other.
    var expandedGroupIndex by remember { mutableStateOf<Int?>(null) }

    // Being focusable lets the popup receive back presses and keyboard input for the text field.
    // Back or a tap outside calls onDismiss. Turning off platform default width lets the Surface
    // set its own size.
    Popup(
        offset = menuPosition,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // Caps the panel at 250 by 450 dp. Content taller than that scrolls inside the LazyColumn.
        Surface(
            modifier = Modifier
                .widthIn(max = 250.dp)
                .heightIn(max = 450.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.75f),
        ) {
            // Lazy list of group headers, so only the visible groups are composed.
            LazyColumn {
                // Tapping the header of the open group collapses it (index back to null), and
                // tapping any other header opens that group instead. The selection callback
                // forwards the marker before calling onDismiss, so the caller gets the value
                // before the popup goes away.
                itemsIndexed(markerGroups) { index, group ->
                    ExpandableGroup(
                        group = group,
                        expanded = expandedGroupIndex == index,
                        onExpand = {
                            expandedGroupIndex = if (expandedGroupIndex == index) null else index
                        },
                        onMarkerSelected = { marker ->
                            onMarkerSelected(marker)
                            onDismiss()
                        }
                    )
                }
            }
        }
    }
}

/**
 * The opt-in is needed for TooltipBox and rememberTooltipState, which are experimental Material 3
 * APIs. Draws one group: a header that calls onExpand and an animated body listing its markers,
 * each of which reports through onMarkerSelected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExpandableGroup(
    group: MarkerGroup,
    expanded: Boolean,
    onExpand: () -> Unit,
    onMarkerSelected: (String) -> Unit
) {
    // Header, animated body and divider are stacked vertically.
    Column {
        // The whole header row is the tap target for expanding or collapsing, not just the icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onExpand() }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take the remaining width, which pushes the icon to the
            // right edge.
            Text(
                text = group.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.background
                )
            )
            // The minus icon marks an open group and the plus icon a closed one.
            Icon(
                imageVector = if (expanded) Icons.Default.RemoveCircleOutline else Icons.Default.AddCircleOutline,
                contentDescription = "Btn marker ${group.title}",
                tint = MaterialTheme.colorScheme.primary
            )
        }

        // Opens in 250 ms and closes in 200 ms. When the exit finishes, the body leaves
        // composition, so any remembered editable values are dropped and reset to defaultValue the
        // next time the group opens.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(animationSpec = tween(250)) + fadeIn(animationSpec = tween(250)),
            exit = shrinkVertically(animationSpec = tween(200)) + fadeOut(animationSpec = tween(200))
        ) {
            // Marker grid with a bottom spacer.
            Column {
                // The grid wraps markers onto new lines and scrolls on its own once it is taller
                // than 220 dp, inside the popup's outer scrolling list.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),

                ) {
                   // Each editable marker gets its own remembered value, starting at defaultValue,
                   // for example "60" for "♩:", "C" for "Dô dia" and "4/4" for "m:".
                   group.markers.forEach { marker ->
                       if (marker.canEditValue) {
                           // Pour les marqueurs éditables (avec TextField)
                           var value by remember { mutableStateOf(marker.defaultValue) }

                           // Editable markers fill the full row width, so each one sits on its own
                           // line in the grid.
                           Row(
                               modifier = Modifier
                                   .fillMaxWidth()
                                   .weight(1f)
                                   .background(Color.Gray)
                                   .padding(10.dp),
                               verticalAlignment = Alignment.CenterVertically
                           ) {
                               // Cas des listes déroulantes
                               if (marker.options.isNotEmpty()) {
                                   // With options, the abbreviation is shown as a plain label to
                                   // the left of the picker button.
                                   Text(
                                       text = marker.abbr,
                                       style = MaterialTheme.typography.titleMedium
                                   )
                                   // Open state of this marker's dropdown, kept apart from the
                                   // group's expanded state.
                                   var optionsExpanded by remember { mutableStateOf(false) }

                                   // The Box anchors the DropdownMenu to the button and limits
                                   // both to 60% of the width left over.
                                   Box(
                                       modifier = Modifier
                                           .fillMaxWidth(0.6f)
                                   ) {
                                       // The button shows the current value and opens the menu.
                                       OutlinedButton(
                                           onClick = { optionsExpanded = true },
                                           modifier = Modifier.fillMaxWidth()
                                               .padding(2.dp),
                                       ) {
                                           // Shows the current choice, which is the default until
                                           // an option is picked.
                                           Text(
                                               text = value,
                                               color = MaterialTheme.colorScheme.secondary,
                                               style = MaterialTheme.typography.titleLarge.copy(
                                                   fontWeight = FontWeight.Bold
                                               )
                                           )
                                       }
                                       // Dismissing the menu without a choice only closes it and
                                       // leaves value unchanged.
                                       DropdownMenu(
                                           expanded = optionsExpanded,
                                           onDismissRequest = { optionsExpanded = false }
                                       ) {
                                           // Picking an option replaces value and closes the menu.
                                           // Nothing is sent until the check button is pressed.
                                           marker.options.forEach { option ->
                                               DropdownMenuItem(
                                                   text = { Text(option) },
                                                   onClick = {
                                                       value = option
                                                       optionsExpanded = false
                                                   }
                                               )
                                           }
                                       }
                                   }
                               } else {
                                   // Cas standard avec TextField
                                   Row(
                                       modifier = Modifier.weight(1f),
                                       verticalAlignment = Alignment.CenterVertically
                                   ) {
                                       // Edits are filtered to digits only. Typing "1a2" stores
                                       // "12", and pasted signs or separators are removed, so the
                                       // field never holds a negative or decimal value.
                                       TextField(
                                           value = value,
                                           onValueChange = { newValue -> value = newValue.filter { it.isDigit() } },
                                           modifier = Modifier.fillMaxWidth(.7f),
                                           leadingIcon = {
                                               Text(
                                                   text = marker.abbr,
                                                   color = MaterialTheme.colorScheme.onSecondary,
                                                   fontSize = MaterialTheme.typography.titleMedium.fontSize
                                               )
                                           },
                                           trailingIcon = {
                                               Icon(Icons.Default.Edit, contentDescription = null)
                                           },
                                           keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                           singleLine = true
                                       )
                                       // Step buttons stacked beside the text field.
                                       Column(
                                           horizontalAlignment = Alignment.CenterHorizontally
                                       ) {
                                           // Increment treats an empty or unparsable value as 0.
                                           // An empty field becomes "1" and "60" becomes "61". A
                                           // digit string too long for an Int also parses as null,
                                           // so it becomes "1".
                                           IconButton(
                                               onClick = {
                                                   val current = value.toIntOrNull() ?: 0
                                                   value = (current + 1).toString()
                                               },
                                               modifier = Modifier.size(24.dp)
                                           ) {
                                               // Plus icon for the increment button.
                                               Icon(Icons.Default.Add, contentDescription = null)
                                           }

                                           // Decrement uses the same parsing and floors the result
                                           // at 0. "1" becomes "0", "0" stays "0", and an empty
                                           // field becomes "0".
                                           IconButton(
                                               onClick = {
                                                   val current = value.toIntOrNull() ?: 0
                                                   value = (current - 1).coerceAtLeast(0).toString()
                                               },
                                               modifier = Modifier.size(24.dp)
                                           ) {
                                               // Minus icon for the decrement button.
                                               Icon(Icons.Default.Remove, contentDescription = null)
                                           }
                                       }
                                   }
                               }

                               // Sends the abbreviation with the value appended and no separator:
                               // "♩:" with "60" gives "♩:60", "m:" with "3/4" gives "m:3/4", "Dô
                               // dia" with "C" gives "Dô diaC". An emptied tempo field sends just
                               // "♩:".
                               IconButton(
                                   onClick = { onMarkerSelected(marker.abbr + value) },
                                   modifier = Modifier.size(40.dp)
                               ) {
                                   // Check icon that confirms the editable marker.
                                   Icon(Icons.Default.Check, contentDescription = null)
                               }
                           }
                       } else {
                           // Pour les marqueurs simples (Box cliquable)
                           TooltipBox(
                               positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                               tooltip = {
                                   PlainTooltip(
                                       containerColor = Color.DarkGray,
                                       contentColor = Color.White
                                   ) {
                                       // The tooltip shows the marker's description, for example
                                       // "Crescendo" for "<". This is how plain markers show their
                                       // meaning, since the chip itself shows only the
                                       // abbreviation.
                                       Text(
                                           text = marker.description,
                                           modifier = Modifier.padding(8.dp),
                                           fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                       )
                                   }
                               },
                               state = rememberTooltipState()
                           ) {
                               // Plain markers share row space by weight with fill on, so the
                               // chips on each grid line stretch to fill it. A tap sends the bare
                               // abbreviation.
                               Box(
                                   modifier = Modifier.weight(1f, true)
                                       .padding(4.dp)
                                       .background(Color.Gray)
                                       .clickable { onMarkerSelected(marker.abbr) }
                                       .padding(horizontal = 7.dp, vertical = 2.dp),
                                   contentAlignment = Alignment.Center
                               ) {
                                   // The chip's label is the abbreviation exactly as it is sent.
                                   Text(
                                       text = marker.abbr,
                                       color = MaterialTheme.colorScheme.surface,
                                       fontSize = MaterialTheme.typography.titleSmall.fontSize,
                                   )
                               }
                           }

                       }
                   }
                }
                // Space below the grid so the last line of markers stays clear of the divider.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }

        // Drawn under every group, including the last and including collapsed ones.
        HorizontalDivider()
    }
}
