/*
 * Normalizes typed solfa text into display glyphs, lays a voice's notes onto a rhythm template,
 * pulls the `#` anchor out of a note line, and draws annotation underlines under a Compose text
 * layout. transformMusicalInput and autoFixNote are pure string passes built on replacements and a
 * note regex; autoFixNote walks the template once and consumes notes in order. drawUnderlines
 * turns the character offsets in each UnderlineSpec into pixel positions through the
 * TextLayoutResult. That layout must come from the same multi-line text whose lines are the voices
 * in order.
 */
package mg.dot.pelvoro.solfa

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.text.Regex

/**
 * Rewrites raw solfa input into display glyphs: ';' becomes '• ,', '.' becomes '•', '-' becomes
 * '―', and octave marks directly after a letter become superscript or subscript digits. Only the
 * first mark after a letter matches the lookbehind, so "D''" is lowercased to "d''", becomes "d¹'"
 * and then "d²". Likewise "s,," becomes "s₁," and then "s₂". The pair rules run in order so that a
 * third mark builds on an already merged ², and any apostrophe still left at the end becomes ¹.
 */
private fun transformMusicalInput(input: String): String {
    val lower = input.lowercase()

    // Replacing ';' first leaves its comma after a space, so the letter lookbehind never turns
    // that comma into ₁.
    return lower
        .replace(";", "• ,")
        .replace(".", "•")
        .replace("-", "―")
        .replace(Regex("(?<=[a-z])[\']"), "¹")
        .replace(Regex("(?<=[a-z])[,]"), "₁")
        .replace("¹¹", "²")     // ¹¹ → ²
        .replace("¹\'", "²")    // ¹' → ²
        .replace("²¹","³")     // ²¹ → ³
        .replace("²\'","³")    // ²' → ³
        .replace("₁,","₂")     // ₁, même que ₁₁ → ₂
        .replace("₁₁","₂")     // ₁₁ même que ₁, → ₂
        .replace("₂,","₃")     // ₂, → ₃
        .replace("₂₁","₃")     // ₂₁ → ₃
        .replace("\'", "¹")
}
