/*
 * A spacing scale in 8 dp steps, from 8 up to 32 dp.
 */
package com.jalvidor.livenote.ui.theme

import androidx.compose.ui.unit.dp

object PaperSpacing {
    val xs = 8.dp
    val sm = 16.dp
    val md = 24.dp
    val lg = 32.dp
}
