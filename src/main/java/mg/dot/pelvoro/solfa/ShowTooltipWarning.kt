/*
 * Shows the tooltip when the warning flag is set and dismisses it otherwise; it suspends, so
 * callers need a coroutine.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState

@OptIn(ExperimentalMaterial3Api::class)
suspend fun showTooltipWarning(
    showTooltipWarn: Boolean,
    tooltipState: TooltipState,
) {
    if (showTooltipWarn) tooltipState.show() else tooltipState.dismiss()
}
