/*
 * Derives a palette from a background color and hands it to a Compose subtree through a static
 * composition local, which paperColors() reads; readers outside any provider get
 * PaperPalette.Default.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** 当前配色：随背景色在亮/暗之间切换。 */
val LocalPaperPalette = staticCompositionLocalOf { PaperPalette.Default }

/** 在 [base] 与 [other] 之间按 [fraction] 线性插值。 */
internal fun blend(base: Color, other: Color, fraction: Float): Color {
    // Clamping keeps the result between the two colors, so a fraction of 1.5 acts as 1 and returns
    // the RGB of other.
    val t = fraction.coerceIn(0f, 1f)
    // Alpha always comes from base; as an example, a red of 0.2 blended toward 1.0 at 0.5 gives
    // 0.6.
    return Color(
        red = base.red + (other.red - base.red) * t,
        green = base.green + (other.green - base.green) * t,
        blue = base.blue + (other.blue - base.blue) * t,
        alpha = base.alpha,
    )
}

/** 供页面与组件读取当前配色：`val c = paperColors()`。 */
@Composable
fun paperColors(): PaperPalette = LocalPaperPalette.current

/**
 * 以 [background] 派生一套配色并注入子树。
 */
@Composable
fun ProvidePaperPalette(background: Color, content: @Composable () -> Unit) {
    // Keyed on background, so the palette is rebuilt only when the color changes; since the local
    // is static, a new value recomposes all of content.
    val palette = remember(background) { PaperPalette.from(background) }
    CompositionLocalProvider(
        LocalPaperPalette provides palette,
        content = content,
    )
}

/** 按背景亮度选择选中环颜色：深色背景用白色，浅色背景用深色。 */
fun selectionRingColor(background: Color): Color =
    if (background.luminance() < 0.45f) Color.White else Color(0xFF2C2C2C)
