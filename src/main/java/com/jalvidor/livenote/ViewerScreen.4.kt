package com.jalvidor.livenote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * With the default null contentDescription, accessibility services treat the icon as decorative
 * and announce nothing.
 */
@Composable
fun ActionButton(
    modifier: Modifier = Modifier,
    imageVector: ImageVector,
    contentDescription: String? = null,
    action: () -> Unit
) = Shadowed(modifier = modifier) {
    // Clip comes before background and clickable so both the fill and the press ripple are cut to
    // the 36dp circle.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color(0xFFF8F9FA))
            .clickable(onClick = { action() }),
        contentAlignment = Alignment.Center
    ) {
        // An 18dp icon centred in the 36dp circle leaves a 9dp margin on every side.
        Icon(
            imageVector, contentDescription,
            modifier = Modifier.size(18.dp)
        )
    }
}
