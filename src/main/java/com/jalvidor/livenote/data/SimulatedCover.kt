/*
 * Draws a placeholder cover: a background from a CoverGenerator color pair, with faint white
 * circles and lines on top. style decides whether the pair fills as a linear gradient, a solid
 * first color or a radial gradient with extra marks. Children of the outer Box stack in
 * declaration order, so the Canvas paints last.
 */
package com.jalvidor.livenote.data

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SimulatedCover(
    projectName: String,
    modifier: Modifier = Modifier,
    style: CoverStyle = CoverStyle.GRADIENT,
    gradientIndex: Int? = null
) {
    // A non-null gradientIndex wins over projectName, so the color no longer depends on the name.
    val colors = if (gradientIndex != null) {
        CoverGenerator.getColorsByIndex(gradientIndex)
    } else {
        CoverGenerator.getCoverColorsByName(projectName)
    }

    val backgroundModifier = when (style) {
        CoverStyle.GRADIENT -> Modifier.background(
            brush = Brush.linearGradient(listOf(colors.first, colors.second))
        )
        CoverStyle.SOLID -> Modifier.background(color = colors.first)
        // Brush.radialGradient takes center and radius in pixels, so the center sits at the
        // top-left corner and the 300px radius does not scale with the box.
        CoverStyle.PATTERN -> Modifier.background(
            brush = Brush.radialGradient(
                colors = listOf(colors.first, colors.second, colors.first),
                center = Offset(0.3f, 0.3f),
                radius = 300f
            )
        )
    }

    // The caller's modifier comes first, so any size, padding or clip it sets frames the
    // background.
    Box(
        modifier = modifier.then(backgroundModifier),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(100.dp)
                .background(
                    color = Color.White.copy(alpha = 0.1f),
                    shape = CircleShape
                )
        )

        // Padding before size insets the 20dp dot 12dp from the corner instead of shrinking it.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(12.dp)
                .size(20.dp)
                .background(
                    color = Color.White.copy(alpha = 0.15f),
                    shape = CircleShape
                )
        )

        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp)
                .size(12.dp)
                .background(
                    color = Color.White.copy(alpha = 0.1f),
                    shape = CircleShape
                )
        )

        // Positions are fractions of the box, so the marks scale with it: on a 200 by 100 px box
        // the first line runs from (20, 20) to (60, 30).
        Canvas(modifier = Modifier.fillMaxSize()) {
            val width = size.width
            val height = size.height

            drawLine(
                color = Color.White.copy(alpha = 0.1f),
                start = Offset(width * 0.1f, height * 0.2f),
                end = Offset(width * 0.3f, height * 0.3f),
                strokeWidth = 1.5f
            )

            drawLine(
                color = Color.White.copy(alpha = 0.08f),
                start = Offset(width * 0.7f, height * 0.7f),
                end = Offset(width * 0.9f, height * 0.8f),
                strokeWidth = 1.5f
            )

            // Only PATTERN gets these marks; their radii are fixed pixels, unlike the fractional
            // positions.
            if (style == CoverStyle.PATTERN) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.15f),
                    radius = 6f,
                    center = Offset(width * 0.2f, height * 0.8f)
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.1f),
                    radius = 4f,
                    center = Offset(width * 0.8f, height * 0.2f)
                )
                drawRect(
                    color = Color.White.copy(alpha = 0.05f),
                    topLeft = Offset(width * 0.05f, height * 0.05f),
                    size = Size(width * 0.1f, height * 0.1f)
                )
            }
        }
    }
}
