/*
 * Draws a close icon that is 20 dp in size and tinted with the palette's iconTint, as a reusable
 * composable lambda object.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalvidor.livenote.ui.theme.PaperPalette

internal class CloseIconContent(
    private val paper: PaperPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.close),
            modifier = Modifier.size(20.dp),
            tint = paper.iconTint,
        )
    }
}
