/*
 * Renders two stacked buttons that only forward clicks to the caller's lambdas, so the grid logic
 * that adds or deletes measures stays outside this composable.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
fun GridActionMenu(
    onAddMeasureRight : () -> Unit,
    onDeleteMeasure : () -> Unit
) {
    // Each button sits in its own Row, so the Column puts the add button above the delete button,
    // both at the top-left.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    )
    {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Filled with the primary colour and labelled with a plus sign, unlike the outlined
            // delete button below.
            FilledTonalButton(
                onClick = {onAddMeasureRight()},
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Text("+")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Uses the secondary colour for text, with a one-pixel-wide border at half opacity.
            OutlinedButton(
                onClick = {onDeleteMeasure()},
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.secondary
                ),
                border = BorderStroke(width = 1.dp, MaterialTheme.colorScheme.secondary.copy(alpha = 0.5f))
            ) {
                Text("-")
            }
        }
    }
}
