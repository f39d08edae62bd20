/*
 * Paints a hard-cover face. The caller's modifier sizes a box filled with the theme's background
 * colour, and a strip in the theme's line colour runs down the start edge. Only those two colours
 * of the given CoverTheme are read.
 */
package com.jalvidor.livenote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun HardCoverBackground(
    theme: CoverTheme,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .background(theme.background),
        contentAlignment = Alignment.CenterStart
    ) {
        // 装订槽线
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Because width comes before fillMaxSize, the strip stays 20dp wide and only stretches
            // to the full height.
            Box(
                modifier = Modifier
                    .width(20.dp)
                    .fillMaxSize()
                    .background(theme.line)
            )
        }
    }
}
