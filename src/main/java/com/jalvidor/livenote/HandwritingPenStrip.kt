/*
 * Renders the pen presets as a horizontal row of tappable icons, each with a small stroke preview
 * below it. The strip owns no state: which pen shows as selected is derived from currentPenId and
 * the eraser and lasso flags, and every tap is reported through callbacks. A tap on a pen not
 * shown as selected calls onStrokeModeReset and then onPresetTap. A tap on the pen already shown
 * as selected calls onPenSettingsToggle instead. When the strip leaves composition it calls
 * onDrawingModeReset once.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.editElement.PenPreset
import com.jalvidor.livenote.handwriting.PenStyleSpec
import com.jalvidor.livenote.ui.theme.FixedPanelColors

/**
 * 画笔条：列出全部画笔预设。点选另一支笔切换画笔并退出橡皮 / 选择模式；
 * 在绘制模式下再点当前画笔则展开或收起参数面板。
 * 画笔条离开界面（退出绘制模式）时，橡皮、选择与直尺一并复位。
 */
@Composable
fun HandwritingPenStrip(
    presets: List<PenPreset>,
    currentPenId: String,
    isEraserMode: Boolean,
    isStrokeSelectMode: Boolean,
    isRulerEnabled: Boolean,
    onStrokeModeReset: (String) -> Unit,
    onPenSettingsToggle: (String, Boolean) -> Unit,
    onDrawingModeReset: () -> Unit,
    onPresetTap: (PenPreset) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read through rememberUpdatedState because the effect below is keyed on Unit and never
    // restarts. Without it, onDispose would call the callback captured on the first composition.
    val currentOnDrawingModeReset = rememberUpdatedState(onDrawingModeReset)
    DisposableEffect(Unit) {
        onDispose { currentOnDrawingModeReset.value() }
    }
    // While the eraser or lasso is active, no pen counts as selected. Tapping the current pen then
    // goes through the switch branch and leaves that mode instead of toggling its settings.
    val isPenMode = !isEraserMode && !isStrokeSelectMode
    LazyRow(
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Keyed on the preset id, so each item's state follows its preset when the list changes.
        items(presets, key = { it.id }) { preset ->
            val isSelected = isPenMode && preset.id == currentPenId
            Column(
                modifier = Modifier
                    .width(44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (isSelected) FixedPanelColors.divider else Color.Transparent)
                    .clickable {
                        if (isSelected) {
                            onPenSettingsToggle(preset.id, true)
                        } else {
                            onStrokeModeReset(preset.id)
                            onPresetTap(preset)
                        }
                    }
                    .padding(vertical = 4.dp)
                    // The selected pen stands a little higher than the others.
                    .padding(bottom = if (isSelected) 6.dp else 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Alpha is forced to 1, so a translucent preset still gets a fully opaque icon.
                Image(
                    painter = painterResource(PenStyleSpec.iconRes(preset.style)),
                    contentDescription = preset.name,
                    modifier = Modifier.size(28.dp),
                    colorFilter = ColorFilter.tint(preset.color.copy(alpha = 1f)),
                )
                // The 36 x 12 preview is drawn by the lambda that PenPresetPreview builds from the
                // preset.
                Canvas(
                    modifier = Modifier
                        .width(36.dp)
                        .height(12.dp),
                    onDraw = PenPresetPreview(preset),
                )
            }
        }
    }
}
