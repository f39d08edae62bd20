package com.jalvidor.livenote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

// Lays out the content together with a blurred, tinted copy of it that is offset by the given amounts.
@Composable
fun Shadowed(
    modifier: Modifier = Modifier,
    color: Color = Color.Black.copy(alpha = 0.05f),
    offsetX: Dp = 3.dp,
    offsetY: Dp = 3.dp,
    blurRadius: Dp = 16.dp,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val offsetXPx = with(density) { offsetX.toPx().toInt() }
    val offsetYPx = with(density) { offsetY.toPx().toInt() }
    // Rounded up so the reserved pixels cover the dp padding.
    val blurRadiusPx = ceil(with(density) { blurRadius.toPx() }).toInt()
    val shadowMod = Modifier
        .drawWithContent {
            val colorMatrix = shadowColorMatrix(color)
            val colorFilter = ColorFilter.colorMatrix(colorMatrix)
            val paint = Paint().apply { this.colorFilter = colorFilter }
            // The layer's paint applies the color filter to everything drawn into it once restore
            // composites it.
            drawContext.canvas.saveLayer(
                Rect(0f, 0f, size.width, size.height),
                paint
            )
            drawContent()
            drawContext.canvas.restore()
        }
        .blur(blurRadius, BlurredEdgeTreatment.Unbounded)
        .padding(blurRadius)
    Layout(
        content = {
            content()
            // Shadow here
            Box(
                modifier = shadowMod,
                contentAlignment = Alignment.TopStart,
                content = { content() }
            )
        },
        modifier = modifier,
        measurePolicy = remember(blurRadiusPx, offsetXPx, offsetYPx) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints
                ): MeasureResult {
                    // Index 0 is the content and 1 the shadow box, in the order they are emitted.
                    val placeable = measurables[0].measure(constraints)
                    // The shadow may grow past the content by the blur radius on each side
                    val shadow = measurables[1].measure(
                        Constraints(
                            maxWidth = placeable.width + blurRadiusPx * 2,
                            maxHeight = placeable.height + blurRadiusPx * 2
                        )
                    )
                    // Only the content's size counts, so the shadow spills outside these bounds.
                    return layout(placeable.width, placeable.height) {
                        // The shadow box is padded by the blur radius, so subtracting it lines its
                        // inner copy up with the content plus the offset. At density 2, 3dp offset
                        // is 6px and 16dp blur is 32px: the box goes at (-26, -26) and its copy
                        // starts at (6, 6). Placing it before the content draws it underneath.
                        shadow.place(offsetXPx - blurRadiusPx, offsetYPx - blurRadiusPx)
                        placeable.place(0, 0)
                    }
                }
            }
        }
    )
}
