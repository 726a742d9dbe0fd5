package mg.dot.pelvoro.solfa

import androidx.compose.ui.unit.Dp

/**
 * Data class to carry measured TUO width and ready state
 */
data class TUOWidthMeasure(
    val width: Dp,
    val isReady: Boolean
)
