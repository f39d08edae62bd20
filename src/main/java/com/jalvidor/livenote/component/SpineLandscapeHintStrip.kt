/*
 * Draws a full-width, rounded, lightly tinted hint line that calls onDismiss when tapped, with no
 * ripple. The caller owns visibility and must set visible to false in onDismiss for the strip to
 * go away.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.paperColors

@Composable
fun SpineLandscapeHintStrip(
    visible: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before remember means the interaction source is dropped while hidden and created
    // again when the strip reappears.
    if (!visible) return
    val palette = paperColors()
    // Clip and background come before clickable, so the tap area and the tint share the rounded
    // shape. The final padding sits inside them, so it insets the text while the padded area still
    // counts as tappable.
    Text(
        text = stringResource(R.string.spine_landscape_hint),
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(palette.textSecondary.copy(alpha = 0.08f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = palette.textSecondary,
        fontSize = 12.sp,
        fontFamily = AppStyle.textFont,
        textAlign = TextAlign.Center
    )
}
