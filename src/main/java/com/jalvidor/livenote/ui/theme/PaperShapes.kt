package com.jalvidor.livenote.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * pageEnd rounds only the end-side corners; start corners stay square.
 */
object PaperShapes {
    val card = RoundedCornerShape(12.dp)
    val Page = RoundedCornerShape(8.dp)
    val capsule = RoundedCornerShape(20.dp)
    val pageEnd = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp)
}
