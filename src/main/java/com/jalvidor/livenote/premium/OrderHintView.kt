/*
 * Shows a fixed 200 by 145 dp gray card with rounded corners. A white 24 dp spinner and a short
 * order-progress label sit side by side in its center. A preview function renders the card in the
 * IDE.
 */
package com.jalvidor.livenote.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.jalvidor.widgettodo.SpinningProgressBar

@Composable
fun OrderHintView() {
    Box(
        modifier = Modifier
            .width(200.dp)
            .height(145.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Gray), contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            SpinningProgressBar(modifier = Modifier.size(24.dp), size = Size(24.0f, 24.0f), color = Color.White)
            Spacer(modifier = Modifier.width(4.dp))
            // The label is hard-coded here rather than read from string resources, so it does not
            // change with the device locale.
            Text(text = "生成订单中...", color = Color.White)
        }
    }
}

@Preview
@Composable
fun OrderHintPreview() {
    OrderHintView()
}
