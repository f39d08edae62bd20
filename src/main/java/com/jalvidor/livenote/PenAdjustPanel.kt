/*
 * Shows the settings of one pen preset in three rows: the name with a stroke preview and add,
 * delete and close buttons, then a width slider, then colour swatches, with a hue slider
 * underneath. Apart from the hue slider's position, it keeps no state of its own. Width, colour
 * and hue edits go through PenWidthUpdate, PenColorUpdate and PenHueUpdate, each built from the
 * current preset and onPresetClick. The width slider and the swatch highlight read the preset
 * passed in, so they only move once the caller hands back an updated preset.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.editElement.PenPreset
import com.jalvidor.livenote.handwriting.PenStyleSpec
import com.jalvidor.livenote.ui.theme.FixedPanelColors

/**
 * Swatches are drawn left to right in this order. A swatch shows as selected only when it equals
 * the preset colour with alpha forced to 1, so an entry can only ever be marked if it has full
 * alpha itself.
 */
private val penSwatchColors = listOf(
    Color.Black,
    Color(0xFF808080),
    Color(0xFFEB5757),
    Color(0xFFF2994A),
    Color(0xFFF2C94C),
    Color(0xFF27AE60),
    Color(0xFF2F80ED),
    Color(0xFF9B51E0),
)

/**
 * 当前画笔的参数面板：预览、粗细、颜色，以及新建 / 删除画笔。
 * 每次改动都以整支预设交给 [onPresetClick]。
 */
@Composable
fun PenAdjustPanel(
    preset: PenPreset,
    onPresetClick: (PenPreset) -> Unit,
    onAddPreset: () -> Unit,
    onDeletePreset: () -> Unit,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The hue slider position survives recomposition but is not keyed on preset. It stays put when
    // another preset is shown, and starts at 0 each time the panel enters composition. It is never
    // read back from preset.color.
    val customHue = remember { mutableFloatStateOf(0f) }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(FixedPanelColors.background)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = preset.name, color = FixedPanelColors.textPrimary, fontSize = 15.sp)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the preview whatever width the name and the three buttons leave in
            // the row.
            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp),
                onDraw = PenPresetPreview(preset),
            )
            IconButton(onClick = onAddPreset) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.editor_pen_add), tint = FixedPanelColors.textPrimary)
            }
            // Add and delete call their callbacks with no argument, so the caller must know which
            // preset is current.
            IconButton(onClick = onDeletePreset) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.editor_pen_delete), tint = FixedPanelColors.textPrimary)
            }
            IconButton(onClick = onCollapse) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close), tint = FixedPanelColors.textPrimary)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(R.string.editor_pen_width), color = FixedPanelColors.textSecondary, fontSize = 13.sp)
            // The range comes from PenStyleSpec for the preset's style, so the slider's ends
            // change with the style.
            Slider(
                value = preset.width,
                onValueChange = PenWidthUpdate(onPresetClick, preset),
                valueRange = PenStyleSpec.widthRange(preset.style),
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = stringResource(R.string.editor_pen_color), color = FixedPanelColors.textSecondary, fontSize = 13.sp)
            // Each swatch is a 24dp circle. The selected one gets a 2dp accent border and the rest
            // a 0.5dp divider border. A click hands that swatch's colour, with the preset and
            // onPresetClick, to PenColorUpdate.
            penSwatchColors.forEach { color ->
                Spacer(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(
                            width = if (preset.color.copy(alpha = 1f) == color) 2.dp else 0.5.dp,
                            color = if (preset.color.copy(alpha = 1f) == color) FixedPanelColors.accent else FixedPanelColors.divider,
                            shape = CircleShape,
                        )
                        .clickable(onClick = PenColorUpdate(onPresetClick, preset, color)),
                )
            }
        }
        // The slider's value is customHue alone, so the thumb moves only if PenHueUpdate, which
        // receives that state, writes to it.
        Slider(
            value = customHue.floatValue,
            onValueChange = PenHueUpdate(onPresetClick, preset, customHue),
            valueRange = 0f..360f,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
