/*
 * Supports a Voyager solfa screen with helpers that parse song file names into an ID and an
 * alternative count, read and write Compose state holders passed in by the caller, and draw
 * overlays onto a DrawScope. None of the helpers keep state of their own. Every value lives in the
 * State or MutableState objects the caller owns, so the drawing and writing helpers only see each
 * other's updates when they are passed the same holders. Layout callbacks feed measured sizes into
 * MutableState, and draw passes read state such as the trail points and border color to decide
 * what to paint.
 */
package mg.dot.pelvoro

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import mg.dot.pelvoro.data.DrawerItem
import mg.dot.pelvoro.solfa.TUOEditState

/**
 * Declares no fields of its own; all behaviour sits in companion extensions on ScreenSolfa, so a
 * call needs a ScreenSolfa receiver in scope.
 */
class ScreenSolfa : Screen {
    companion object {

        /**
         * Splits a file name into a song ID and a count. The regex must define at least three
         * capture groups, because the destructuring reads groups one to three; for groups "A",
         * "12" and "3" the result is ("A-12", 3).
         */
        fun ScreenSolfa.parseFileInfo(regex: Regex, fileNameWithoutExt: String): Pair<String, Int>? {
            // matchEntire requires the regex to cover the whole name, so a match on only part of
            // the name still returns null.
            val matchResult = regex.matchEntire(fileNameWithoutExt) ?: return null

            val (prefix, songNumber, altCountString) = matchResult.destructured

            val songId = "$prefix-$songNumber"
            // An empty or non-numeric third group, such as an optional group that took no part in
            // the match, yields 0 instead of failing.
            val altCount = altCountString.toIntOrNull() ?: 0

            return songId to altCount
        }

        /**
         * Draws a bracket in the border color along the left edge: a full-height vertical line
         * plus top and bottom arms 150 dp long, with the right side left open. Nothing is drawn
         * when hasSongBorder is false.
         */
        fun ScreenSolfa.drawSongBorder(
            hasSongBorder: State<Boolean>,
            songBorderColor: State<Color>,
            drawScope: DrawScope
        ) {
            if (readHasSongBorder(hasSongBorder)) {
                // The dp values are converted with the draw scope's density, so at a density of 2
                // the stroke is 8 px wide and each arm is 300 px long.
                val strokeWidth = with(drawScope) { 4.dp.toPx() }

                // Longueur des traits horizontaux
                val borderLength = with(drawScope) { 150.dp.toPx() }
                val borderColor = readSongBorderColor(songBorderColor)

                // Ligne supérieure
                drawScope.drawLine(
                    color = borderColor,
                    start = Offset(0f, 0f),
                    end = Offset(borderLength, 0f),
                    strokeWidth = strokeWidth
                )
                // Bord gauche
                drawScope.drawLine(
                    color = borderColor,
                    start = Offset(0f, 0f),
                    end = Offset(0f, drawScope.size.height),
                    strokeWidth = strokeWidth
                )
                // Ligne inférieure
                drawScope.drawLine(
                    color = borderColor,
                    start = Offset(0f, drawScope.size.height),
                    end = Offset(borderLength, drawScope.size.height),
                    strokeWidth = strokeWidth
                )
            }
        }

        /**
         * Paints the recorded trail as dashed, round-capped segments between consecutive points,
         * and fades it by trailAlpha as that value animates toward zero.
         */
        fun ScreenSolfa.drawTrail(
            trailAlpha: Animatable<Float, *>,
            playlistActive: State<String?>,
            trailPoints: MutableState<List<Offset>>,
            hasSongBorder: State<Boolean>,
            songBorderColor: State<Color>,
            drawScope: DrawScope
        ) {
            // All three conditions must hold: a non-null active playlist, at least two points to
            // form a segment, and an alpha above zero. With n points, n - 1 segments are drawn.
            if (readPlaylistActive(playlistActive) != null && readTrailPoints(trailPoints).size > 1 && trailAlpha.value > 0f) {
                // The border color is reused when the border is on. Each segment is drawn at half
                // the animated alpha, so a trailAlpha of 0.4 gives 0.2. Dashes are 15 px on and 15
                // px off, and each segment starts its own pattern at phase 0, so the dashes
                // restart at every point.
                val baseColor = if (readHasSongBorder(hasSongBorder)) {
                    readSongBorderColor(songBorderColor)
                } else {
                    Color.Blue // Couleur par défaut si hasSongBorder est faux
                }
                // Draw lines connecting the recorded trail points
                for (i in 0 until readTrailPoints(trailPoints).size - 1) {
                    // Applique l'alpha de l'animation de disparition
                    drawScope.drawLine(
                        color = baseColor.copy(alpha = 0.5f * trailAlpha.value), // Ajout du facteur d'alpha
                        start = readTrailPoints(trailPoints)[i],
                        end = readTrailPoints(trailPoints)[i + 1],
                        strokeWidth = with(drawScope) { 6.dp.toPx() },
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(
                                15f,
                                15f
                            ), 0f
                        )
                    )
                }
            }
        }

        /**
         * Passes the measured layout height in pixels to writeViewportHeight together with the
         * viewportHeight holder.
         */
        fun ScreenSolfa.writeViewportHeightFromCoordinates(
            viewportHeight: MutableState<Int>,
            coordinates: LayoutCoordinates
        ) {
            writeViewportHeight(viewportHeight, coordinates.size.height)
        }

    }
}
