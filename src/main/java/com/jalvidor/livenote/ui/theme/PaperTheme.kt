/*
 * Adds a shadow with the given elevation and shape to a modifier, using the paper colour set's
 * shadow colour for both the ambient and spot shadows.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 可复用的纸质卡片阴影修饰符。 */
@Composable
fun Modifier.paperShadow(
    elevation: Dp = 8.dp,
    shape: RoundedCornerShape = PaperShapes.card,
): Modifier {
    val shadowColor = paperColors().shadow
    return this.shadow(
        elevation = elevation,
        shape = shape,
        ambientColor = shadowColor,
        spotColor = shadowColor,
    )
}
