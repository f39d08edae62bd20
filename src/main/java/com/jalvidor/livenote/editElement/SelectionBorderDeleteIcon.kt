/*
 * Provides the white 16 dp close icon, with a localized description, that serves as the selection
 * border's delete control.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.R

internal val selectionBorderDeleteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.delete),
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
}
