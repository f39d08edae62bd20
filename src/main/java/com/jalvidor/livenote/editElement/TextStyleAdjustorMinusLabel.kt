/*
 * Supplies the bold black minus label for a text style adjustor.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * It is drawn as 18 sp text rather than as an icon.
 */
internal val textStyleAdjustorMinusLabel: @Composable () -> Unit = {
    Text("-", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}
