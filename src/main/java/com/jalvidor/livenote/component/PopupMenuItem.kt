/*
 * Describes one popup menu entry: untyped icon, label, click action, tint.
 */
package com.jalvidor.livenote.component

import androidx.compose.ui.graphics.Color

data class PopupMenuItem(
    val icon: Any,
    val text: String,
    val onClick: () -> Unit,
    val tint: Color = Color(0xFF2196F3)
)
