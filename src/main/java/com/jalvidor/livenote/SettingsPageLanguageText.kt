/*
 * Draws the settings language caption as one localized Text in the fixed primary dialog text
 * color.
 */
package com.jalvidor.livenote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalvidor.livenote.ui.theme.FixedDialogColors

@Composable
internal fun SettingsPageLanguageText() {
    Text(
        text = stringResource(R.string.settings_language),
        color = FixedDialogColors.textPrimary,
    )
}
