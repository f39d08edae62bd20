/*
 * Provides the white 16 dp save icon, with a localized description, that serves as the selection
 * border's done control.
 */
package com.jalvidor.livenote.editElement

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.R

/**
 * The drawable comes from the platform's android.R resources, while the description comes from the
 * app's own R.
 */
internal val selectionBorderDoneIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(android.R.drawable.ic_menu_save),
        contentDescription = stringResource(R.string.done),
        modifier = Modifier.size(16.dp),
        tint = Color.White,
    )
}
