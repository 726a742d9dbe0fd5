/*
 * Fits text into its box by laying it out, shrinking the font while it overflows, and hiding it
 * until a final size is reached. The layout callback writes both the font size and the readiness
 * flag. The draw block only reads the readiness flag, so a frame is painted only after a layout
 * that needs no further shrinking. The remaining functions each read or write one Compose state
 * holder used by the TimeUnitObject grid, such as dialog visibility, the selected item and index,
 * the menu position, and measured widths. Assigning through the setters triggers recomposition of
 * whatever reads that state.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import mg.dot.pelvoro.config.DisplayConfig

// Draws the content only once the font size has settled.
private fun AutoResizingText_0RjHWy0_lambda_48_lambda_45_lambda_44(
    readyToDraw: MutableState<Boolean>,
    scope: ContentDrawScope
) {
    // Until the layout callback sets the flag, nothing is drawn, so the user never sees the
    // intermediate oversized layouts.
    if (AutoResizingText_0RjHWy0_lambda_48_lambda_42(readyToDraw)) {
        scope.drawContent()
    }
}

// Shrinks the font by 10% while the text overflows and is still above minFontSize; otherwise marks it ready.
private fun AutoResizingText_0RjHWy0_lambda_48_lambda_47_lambda_46(
    minFontSize: TextUnit,
    fontSize: MutableState<TextUnit>,
    readyToDraw: MutableState<Boolean>,
    textLayoutResult: TextLayoutResult
) {
    // This runs after every layout, and a shrink changes state and causes another layout. For
    // example, 20sp with a 12sp minimum lays out at 20, 18, 16.2, 14.58, 13.12 and then 11.81, at
    // which point the size is no longer above the minimum and the text is marked ready even if it
    // still overflows.
    if (textLayoutResult.hasVisualOverflow) {
        // The comparison is strict, so a size exactly equal to minFontSize stops shrinking.
        if (AutoResizingText_0RjHWy0_lambda_38(fontSize) > minFontSize) {
            AutoResizingText_0RjHWy0_lambda_39(fontSize, AutoResizingText_0RjHWy0_lambda_38(fontSize) * 0.9f)
        } else {
            AutoResizingText_0RjHWy0_lambda_48_lambda_43(readyToDraw, true)
        }
    } else {
        AutoResizingText_0RjHWy0_lambda_48_lambda_43(readyToDraw, true)
    }
}

@Composable
private fun BoxWithConstraintsScope.AutoResizingText_0RjHWy0_lambda_48(
    density: Density,
    text: String,
    maxLines: Int,
    textStyle: TextStyle,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    minFontSize: TextUnit,
    fontSize: MutableState<TextUnit>
) {
    with(density) { maxWidth.toPx() }
    // Remembered so the flag survives the recompositions caused by each shrink; the draw block and
    // the layout callback share this one instance.
    val readyToDraw = remember { mutableStateOf(false) }
    // This is the number of newline-separated lines multiplied by maxLines; for example "a\nb"
    // with maxLines 2 allows 4 lines.
    val textLinesCount = text.split("\n").size * maxLines
    // Rebuilt on every recomposition, so each shrink written to fontSize reaches the next layout.
    val style = textStyle.copy(fontSize = AutoResizingText_0RjHWy0_lambda_38(fontSize))
    // Remembered with no keys, so it keeps capturing the first readyToDraw instance, which the
    // remember above keeps stable.
    val drawBlock = remember<ContentDrawScope.() -> Unit> {
        { AutoResizingText_0RjHWy0_lambda_48_lambda_45_lambda_44(readyToDraw, this) }
    }
    // Keyed on minFontSize, so a new minimum replaces the callback, while a changing text alone
    // keeps the old one.
    val onTextLayout = remember(minFontSize) {
        { result: TextLayoutResult ->
            AutoResizingText_0RjHWy0_lambda_48_lambda_47_lambda_46(minFontSize, fontSize, readyToDraw, result)
        }
    }
    // With softWrap off and Clip overflow, a line that is too long is cut rather than wrapped, so
    // it shows up as hasVisualOverflow and drives the shrinking.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().drawWithContent(drawBlock),
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = textLinesCount,
        onTextLayout = onTextLayout,
        style = style
    )
}

@Composable
private fun AutoResizingText_0RjHWy0_lambda_49(
    text: String,
    modifier: Modifier,
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
    textStyle: TextStyle,
    fontStyle: FontStyle?,
    fontWeight: FontWeight?,
    maxLines: Int
) {
    // Forwards every argument unchanged and in the same order.
    AutoResizingText(text, modifier, maxFontSize, minFontSize, textStyle, fontStyle, fontWeight, maxLines)
}

/**
 * Reading .value inside a composition subscribes that composition to later changes of the config.
 */
private fun LazyVerticalGridTUO_lambda_50(currentDisplayConfig: State<DisplayConfig>): DisplayConfig {
    return currentDisplayConfig.value
}

private fun LazyVerticalGridTUO_lambda_52(menuPosition: MutableState<Offset>): Offset {
    return menuPosition.value
}

private fun LazyVerticalGridTUO_lambda_53(menuPosition: MutableState<Offset>, value: Offset) {
    menuPosition.value = value
}

private fun LazyVerticalGridTUO_lambda_55(showAddDialog: MutableState<Boolean>): Boolean {
    return showAddDialog.value
}

/**
 * Internal setters like this one can be called from other files in the module to open or close the
 * add dialog.
 */
internal fun LazyVerticalGridTUO_lambda_56(showAddDialog: MutableState<Boolean>, value: Boolean) {
    showAddDialog.value = value
}

private fun LazyVerticalGridTUO_lambda_58(showDetailDialog: MutableState<Boolean>): Boolean {
    return showDetailDialog.value
}

internal fun LazyVerticalGridTUO_lambda_59(showDetailDialog: MutableState<Boolean>, value: Boolean) {
    showDetailDialog.value = value
}

private fun LazyVerticalGridTUO_lambda_61(showEditDialog: MutableState<Boolean>): Boolean {
    return showEditDialog.value
}

internal fun LazyVerticalGridTUO_lambda_62(showEditDialog: MutableState<Boolean>, value: Boolean) {
    showEditDialog.value = value
}

private fun LazyVerticalGridTUO_lambda_64(showContextualMenu: MutableState<Boolean>): Boolean {
    return showContextualMenu.value
}

internal fun LazyVerticalGridTUO_lambda_65(showContextualMenu: MutableState<Boolean>, value: Boolean) {
    showContextualMenu.value = value
}

/**
 * This holds null when no TimeUnitObject is selected.
 */
private fun LazyVerticalGridTUO_lambda_67(selectedTUO: MutableState<TimeUnitObject?>): TimeUnitObject? {
    return selectedTUO.value
}

internal fun LazyVerticalGridTUO_lambda_68(selectedTUO: MutableState<TimeUnitObject?>, value: TimeUnitObject?) {
    selectedTUO.value = value
}

private fun LazyVerticalGridTUO_lambda_70(selectedIndex: MutableState<Int>): Int {
    return selectedIndex.value
}

internal fun LazyVerticalGridTUO_lambda_71(selectedIndex: MutableState<Int>, value: Int) {
    selectedIndex.value = value
}

private fun LazyVerticalGridTUO_lambda_74(selectedGridIndex: MutableState<Int>): Int {
    return selectedGridIndex.value
}

internal fun LazyVerticalGridTUO_lambda_75(selectedGridIndex: MutableState<Int>, value: Int) {
    selectedGridIndex.value = value
}

/**
 * Takes a read-only State, so this value can be read here but not changed.
 */
internal fun LazyVerticalGridTUO_lambda_77(editMode: State<Boolean>): Boolean {
    return editMode.value
}

private fun LazyVerticalGridTUO_lambda_78(showFullChord: State<Boolean>): Boolean {
    return showFullChord.value
}

private fun LazyVerticalGridTUO_lambda_80(toggleWithDegreeAndChord: MutableState<Boolean>): Boolean {
    return toggleWithDegreeAndChord.value
}

private fun LazyVerticalGridTUO_lambda_81(toggleWithDegreeAndChord: MutableState<Boolean>, value: Boolean) {
    toggleWithDegreeAndChord.value = value
}

private fun LazyVerticalGridTUO_lambda_82(activeIndex: State<Int>): Int {
    return activeIndex.value
}

/**
 * All three fields of the Triple are read together as one snapshot value.
 */
private fun LazyVerticalGridTUO_lambda_84(loopState: State<Triple<Long, Long, Boolean>>): Triple<Long, Long, Boolean> {
    return loopState.value
}

/**
 * Only the width of the measured size is passed on; the height is dropped.
 */
private fun LazyVerticalGridTUO_lambda_86_lambda_85(onGridWidthMeasured: (Int) -> Unit, size: IntSize) {
    onGridWidthMeasured(size.width)
}

private fun LazyVerticalGridTUO_lambda_184_lambda_88(optimColGrid: State<Int>): Int {
    return optimColGrid.value
}

/**
 * This holds null until a width is stored through the matching setter.
 */
internal fun LazyVerticalGridTUO_lambda_184_lambda_91(initialWidthPx: MutableState<Int?>): Int? {
    return initialWidthPx.value
}

internal fun LazyVerticalGridTUO_lambda_184_lambda_92(initialWidthPx: MutableState<Int?>, value: Int?) {
    initialWidthPx.value = value
}

private fun LazyVerticalGridTUO_lambda_184_lambda_94(hasResized: MutableState<Boolean>): Boolean {
    return hasResized.value
}

/**
 * Writing true here lets readers of hasResized tell that a resize has already happened.
 */
internal fun LazyVerticalGridTUO_lambda_184_lambda_95(hasResized: MutableState<Boolean>, value: Boolean) {
    hasResized.value = value
}

private fun LazyVerticalGridTUO_lambda_184_lambda_98(gridCount: State<Int>): Int {
    return gridCount.value
}
