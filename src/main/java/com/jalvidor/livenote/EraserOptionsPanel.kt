/*
 * Shows the eraser options in a rounded panel: two chips that choose between EraserMode.PATH and
 * STROKE, and a labelled slider for the radius. The panel holds no state of its own. It renders
 * the mode and radius it is given and reports changes through onModeChange and onRadiusChange, so
 * the caller must feed the new values back for the chips and slider to move.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.handwriting.EraserMode
import com.jalvidor.livenote.ui.theme.FixedPanelColors

/**
 * 橡皮子选项：擦除方式（路径 / 整笔）与橡皮半径。
 */
@Composable
fun EraserOptionsPanel(
    eraserMode: EraserMode,
    eraserRadiusDp: Float,
    onModeChange: (EraserMode) -> Unit,
    onRadiusChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(FixedPanelColors.background)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip is marked selected by comparing it with the current mode. Tapping an
            // already selected chip still calls onModeChange with that same mode.
            EraserModeChip(stringResource(R.string.editor_eraser_path), eraserMode == EraserMode.PATH) {
                onModeChange(EraserMode.PATH)
            }
            EraserModeChip(stringResource(R.string.editor_eraser_stroke), eraserMode == EraserMode.STROKE) {
                onModeChange(EraserMode.STROKE)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.editor_eraser_size),
                color = FixedPanelColors.textSecondary,
                fontSize = 13.sp,
            )
            // Works in the same dp units as eraserRadiusDp. Dragging to the far right reports 40f
            // and to the far left 4f.
            Slider(
                value = eraserRadiusDp,
                onValueChange = onRadiusChange,
                valueRange = 4f..40f,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
            )
        }
    }
}

@Composable
private fun EraserModeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection shows only through colour: white text on the accent fill when selected, otherwise
    // primary text on the divider fill.
    Text(
        text = text,
        color = if (selected) Color.White else FixedPanelColors.textPrimary,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) FixedPanelColors.accent else FixedPanelColors.divider)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
