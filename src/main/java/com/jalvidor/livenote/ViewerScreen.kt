package com.jalvidor.livenote

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.data.PageFlipMode
import com.jalvidor.livenote.data.PageFlipStyle

private val originalPageSize = Size(180f, 270f)
 // 2:3 aspect ratio

private val pageAspectRatio = originalPageSize.width / originalPageSize.height

/**
 * 通用的页面尺寸计算函数
 * @param scaleFactor 页面宽高比
 * @param flipMode 当前翻页模式（不同翻页风格可使用不同的尺寸规则）
 */
@Composable
fun calculateOptimalPageSize(
    scaleFactor: Float = 0.66666666666f,
    flipMode: PageFlipMode = PageFlipMode.Standard
): Size {
    val configuration = LocalConfiguration.current
    val orientation = configuration.orientation

    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE

    val screenWidthDpPx = configuration.screenWidthDp
    val screenHeightDpPx = configuration.screenHeightDp
    val screenWidthDp = screenWidthDpPx.dp
    val screenHeightDp = screenHeightDpPx.dp

    // 检测设备类型
    val isTablet = minOf(screenWidthDpPx, screenHeightDpPx) >= 600

    // 左右脊线模式使用不同的可用空间比例
    val isPaperSpine = flipMode.style == PageFlipStyle.PaperSpine

    // 每页可用宽度：屏幕宽度的一半
    val availableWidth = (screenWidthDp - 0.dp * 2) / 2

    // 根据设备类型、横竖屏和翻页模式调整可用高度比例
    val heightRatio = when {
        // Each PaperSpine branch must come before its general branch, or it would never be
        // reached.
        isLandscape && isTablet && isPaperSpine -> 0.72f  // 横屏平板：左右脊线
        isLandscape && isTablet -> 0.75f  // 横屏平板
        isLandscape -> 0.82f  // 横屏手机
        isTablet && isPaperSpine -> 0.52f  // 竖屏平板：左右脊线
        isTablet -> 0.56f  // 竖屏平板
        isPaperSpine -> 0.60f  // 竖屏手机：左右脊线
        else -> 0.65f  // 竖屏手机
    }
    val availableHeight = (screenHeightDp - 0.dp * 2) * heightRatio

    // Calculate based on scaling factor
    val finalWidth =  availableWidth / scaleFactor
    val finalHeight = availableHeight * scaleFactor

    // If the page sized to fill half the screen width still fits the available height, width sets
    // the size. Otherwise height does. E.g. a 400×800 dp portrait phone gives width 200 and height
    // 520; 200 / 0.667 = 300 ≤ 520, so the page is 200×300.
    val baseSize = if (finalWidth <= availableHeight) {
        // Size carries dp numbers, not pixels.
        Size(availableWidth.value, finalWidth.value)
    } else {
        Size(finalHeight.value, availableHeight.value)
    }

    // 平板设备：限制最大尺寸
    if (isTablet) {
        val widthPx = baseSize.width  // dp 数值
        val maxWidth = if (isPaperSpine) 400f else 420f
        return if (widthPx <= maxWidth) {
            baseSize
        } else {
            // 按宽高比等比例缩小
            val newWidth = maxWidth
            // Width/height stays equal to scaleFactor, e.g. 420 / 0.667 ≈ 630.
            val newHeight = maxWidth / scaleFactor
            Size(newWidth, newHeight)
        }
    }

    return baseSize
}
