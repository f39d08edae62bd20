/*
 * Shows a 240dp white rounded card that asks for a payment method, with two accent rows, Alipay
 * first and then WeChat Pay. A tap passes only the chosen PayType to onSelect. The view keeps no
 * state, so the caller decides whether to close the chooser.
 */
package com.jalvidor.livenote.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.livenote.ui.theme.FixedPanelColors

/**
 * The pay channel chooser: tapping a row hands its PayType to onSelect.
 */
@Composable
fun PaySelectView(onSelect: (PayType) -> Unit) {
    // clip comes before background so the white fill follows the rounded corners. padding comes
    // after, so the 15dp inset lies inside the white.
    Column(
        modifier = Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        StyledText(text = "选择支付方式", color = FixedPanelColors.accent)
        Spacer(Modifier.height(12.dp))
        PaySelectRow(text = "支付宝") { onSelect(PayType.Alipay) }
        Spacer(Modifier.height(8.dp))
        PaySelectRow(text = "微信支付") { onSelect(PayType.Wxpay) }
    }
}

/**
 * Row modifier order matters. clip comes before background and clickable, so the fill and the
 * ripple both stay inside the 8dp corners. clickable comes before padding, so the whole row,
 * including its vertical padding, takes the tap.
 */
@Composable
private fun PaySelectRow(text: String, action: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(FixedPanelColors.accent)
            .clickable(onClick = action)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        StyledText(text = text, color = Color.White)
    }
}
