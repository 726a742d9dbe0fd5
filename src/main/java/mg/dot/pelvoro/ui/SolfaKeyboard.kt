/*
 * Draws an on-screen tonic sol-fa keyboard in Jetpack Compose and turns each key press into a
 * callback carrying a string, leaving all editing of text to the caller. SolfaKeyboard lays out a
 * left block of four rows (voice tab with the current value, altered notes, the seven plain notes,
 * then symbols) beside a narrow right column of close, backspace and build buttons. Every note and
 * symbol key is drawn by KeyButton, so one landscape flag sets the height and style of all keys.
 * The keyboard holds no text itself: currentValue and currentVoiceIndex come in from the caller.
 * LocalSolfaKeyboardState and rememberSolfaKeyboardState let a caller create one state object and
 * hand it down the tree.
 */
package mg.dot.pelvoro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.KeyboardTab
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mg.dot.pelvoro.solfa.Transpose

/** Toutes les notes valides Pelvoro (même valeur que Transpose.noteToNumber). */
val SOLFA_NOTES: List<String> = Transpose.noteToNumber

/**
 * Static local with no usable default: reading it where no provider sits above throws through
 * error(). A screen that reads it must therefore wrap its content in CompositionLocalProvider with
 * a SolfaKeyboardState, for example one from rememberSolfaKeyboardState. Because it is static,
 * providing a new value recomposes the whole provided subtree, not only the composables that read
 * it.
 */
val LocalSolfaKeyboardState = staticCompositionLocalOf<SolfaKeyboardState>{
    error("Aucun SolfaKeyboardState fourni")
}

/**
 * Clavier virtuel réutilisable.
 *
 * @param onNoteClick            Appelé quand une note est cliquée (ex: "d", "r", "di", etc.).
 * @param onBackspaceClick       Appelé quand le bouton Backspace est cliqué.
 * @param onBuildClick       Appelé quand le bouton Build est cliqué.
 * @param onCloseClick       Appelé quand le bouton Close est cliqué.
 * @param modifier               Modifier optionnel du clavier.
 */
@Composable
fun SolfaKeyboard(
    isAndroidLandscape : Boolean,
    currentVoiceIndex: Int,
    currentValue: String? = "",
    onNoteClick: (String) -> Unit,
    onTabClick: () -> Unit,
    onBackspaceClick: () -> Unit,
    onBuildClick: () -> Unit,
    onCloseClick: () -> Unit,
    onCustomSymbolClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var selectedOctave by remember { mutableStateOf("") }


    // Only indexes 0 to 3 of currentVoiceIndex pick a label for the tab key; the range check where
    // the label is read handles every other value.
    val voiceLabels = listOf("S", "A", "T", "B")

// ── fond du clavier ─────────────────────────────
    val keyboardBg = Color(0xFF232323)

    // The background is set both through the modifier and as the Surface colour. fillMaxWidth
    // makes the keyboard span its parent.
    Surface(
        modifier = modifier.fillMaxWidth().background(keyboardBg),
        color = keyboardBg,
        tonalElevation = 8.dp
    ) {

        // Sets the height of the top row only. The note and symbol rows take their height from
        // KeyButton (30 or 49 dp), so landscape shrinks both kinds of row.
        val firstLineKeyboardheight = if (isAndroidLandscape) 25.dp else 36.dp

        // The left column has weight 1f, so it takes all the width left after the fixed 48 dp
        // right column and the 5 dp gap.
        Row(
            modifier = Modifier.padding(6.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                Row (modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The tab key sends no string; it only calls onTabClick and shows the label of
                    // the current voice next to the icon.
                    Button(
                        onClick = { onTabClick() },
                        modifier = Modifier.height(firstLineKeyboardheight),
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        ),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // contentDescription gives accessibility services a text for a key that
                        // shows an icon.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardTab,
                            contentDescription = "Solfakey tab",
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        // Any index outside 0..3, such as -1 or 4, falls back to "S" rather than
                        // throwing; index 2 shows "T".
                        Text(
                            text = if (currentVoiceIndex in 0..voiceLabels.lastIndex) voiceLabels[currentVoiceIndex] else "S",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The field is display only: readOnly and an empty onValueChange mean typing
                    // never changes it. Its text changes only when the caller passes a new
                    // currentValue, and a null value shows as empty.
                    BasicTextField(
                        value = currentValue ?: "",
                        onValueChange = {  },
                        modifier = Modifier
                            .weight(1.5f)
                            .height(firstLineKeyboardheight)
                            .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = if (isAndroidLandscape) 2.dp else 8.dp),
                        readOnly = true,
                        textStyle = TextStyle(
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                    // Sends "," through onNoteClick, the same path as the notes, not through
                    // onCustomSymbolClick. The next button does the same with "'".
                    OutlinedButton(
                        onClick = { onNoteClick( "," )  },
                        modifier = Modifier
                            .height(firstLineKeyboardheight)
                            .weight(0.7f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF383838)
                        )) {
                        Text(",", color = Color.White)
                    }
                    // This key takes no weight, so it is only as wide as its content needs, unlike
                    // the 0.7 weight of the "," key.
                    OutlinedButton(
                        onClick = { onNoteClick("'")  },
                        modifier = Modifier.height(firstLineKeyboardheight),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF383838)
                        )) {
                        Text("'", color = Color.White)
                    }
                }
                // Ligne 2 — notes altérées
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The spacers place di and ri on the left and fi, si and ta on the right. The
                    // 1.3-weight gap leaves no key between ri and fi.
                    Spacer(modifier = Modifier.weight(0.5f))
                    KeyButton("di", Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onNoteClick("di") })
                    KeyButton("ri", Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onNoteClick("ri") })
                    Spacer(modifier = Modifier.weight(1.3f))
                    KeyButton("fi", Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onNoteClick("fi") })
                    KeyButton("si", Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onNoteClick("si") })
                    KeyButton("ta", Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onNoteClick("ta") })
                    Spacer(modifier = Modifier.weight(0.5f))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {

                    // forEach gives each key its own captured note, so pressing the third key
                    // calls onNoteClick("m").
                    val diatonicNotes = listOf("d", "r", "m", "f", "s", "l", "t")
                    diatonicNotes.forEach { note ->
                        KeyButton(
                            text = note,
                            modifier = Modifier.weight(1f),
                            isAndroidLandscape = isAndroidLandscape,
                            onClick = { onNoteClick(note) }
                        )
                    }
                }

                // The labels in this row are not the strings sent: each key passes its own string
                // to onCustomSymbolClick. Only the last key, z, goes through onNoteClick.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    KeyButton(
                        text = "―",
                        modifier = Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick("-")},
                    )
                    // The "• ，" label sends ";".
                    KeyButton(
                        text = "• ，",
                        modifier = Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick(";")},
                    )
                    KeyButton(
                        text = "•",
                        modifier = Modifier.weight(0.5f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick(".")  },
                    )
                    // Sends " ," with a leading space, two characters in all. The top-row key
                    // sends "," alone, and through onNoteClick.
                    KeyButton(
                        text = "，",
                        modifier = Modifier.weight(0.5f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick(" ,")  },
                    )
                    // At weight 1.6 this is the widest key in the row; it sends a single space.
                    KeyButton(
                        text = "Espace",
                        modifier = Modifier.weight(1.6f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick(" ")  },
                    )
                    KeyButton(
                        text = "(",
                        modifier = Modifier.weight(0.6f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick("(")  },
                    )
                    KeyButton(
                        text = ")",
                        modifier = Modifier.weight(0.6f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick(")")  },
                    )
                    KeyButton(
                        text = "<",
                        modifier = Modifier.weight(0.5f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick("<")  },
                    )
                    KeyButton(
                        text = ">",
                        modifier = Modifier.weight(0.5f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onCustomSymbolClick(">")  },
                    )
                    // z is sent as a note through onNoteClick, not as a symbol.
                    KeyButton(
                        text = "z",
                        modifier = Modifier.weight(1f),
                        isAndroidLandscape = isAndroidLandscape,
                        onClick = { onNoteClick("z")  },
                    )
                }

            }
            // The fixed width keeps the action buttons from shrinking as the left block grows.
            // Weights 1, 1 and 1.2 make the build button the tallest of the three.
            Column(
                modifier = Modifier.width(48.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each of the three buttons calls its callback with no argument. Which text is
                // removed or built, and whether the keyboard hides, is left to the caller.
                Button(
                    onClick = { onCloseClick() },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Fermer")
                }

                Button(
                    onClick = { onBackspaceClick() },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4A4A4A)
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Effacer")
                }

                Button(
                    onClick = { onBuildClick() },
                    modifier = Modifier.fillMaxWidth().weight(1.2f),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(Icons.Default.Build, contentDescription = "Valider")
                }
            }
        }
    }
}

/** Bouton touche standard — défini une seule fois ici. */
@Composable
private fun KeyButton(
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = Color(0xFF383838),
    isAndroidLandscape: Boolean,
    onClick: () -> Unit,
) {
    // Landscape keys are 30 dp tall instead of 49 dp. Width comes only from the weight in the
    // caller's modifier, because that modifier is applied first and the height is appended to it.
    val keyboardHeight = if (isAndroidLandscape) 30.dp else 49.dp
    Button(
        onClick = onClick,
        modifier = modifier.height(keyboardHeight),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor),
        contentPadding = PaddingValues(0.dp),
    ) {
        // The font size follows the theme's labelMedium, so keys scale with the typography. The
        // text colour is always white, whatever the container colour.
        Text(
            text = text,
            color = Color.White,
            fontSize = MaterialTheme.typography.labelMedium.fontSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Gives a caller the instance it should provide through LocalSolfaKeyboardState.
 */
@Composable
fun rememberSolfaKeyboardState(): SolfaKeyboardState {
    // remember keeps one SolfaKeyboardState across recompositions of the caller. It drops that
    // instance when the caller leaves the composition, so a fresh one is made the next time the
    // caller enters.
    return remember { SolfaKeyboardState() }
}
