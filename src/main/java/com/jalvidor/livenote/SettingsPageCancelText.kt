/*
 * Draws one localized cancel label in the fixed dialog accent color; the RowScope receiver lets it
 * be called only from row content, such as a button body.
 */
package com.jalvidor.livenote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalvidor.livenote.ui.theme.FixedDialogColors

// Label shown inside the settings dialog's cancel TextButton.
@Composable
internal fun RowScope.SettingsPageCancelText() {
    Text(
        text = stringResource(R.string.cancel),
        color = FixedDialogColors.accent,
    )
}
