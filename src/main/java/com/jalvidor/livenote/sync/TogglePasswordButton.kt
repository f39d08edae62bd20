/*
 * Text button that inverts a caller-owned show-password flag; the same flag chooses its label.
 */
package com.jalvidor.livenote.sync

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvidor.livenote.R

@Composable
fun TogglePasswordButton(showPassword: MutableState<Boolean>) {
    TextButton(onClick = { showPassword.value = !showPassword.value }) {
        // Reading showPassword.value here makes the label recompose after each click.
        Text(if (showPassword.value) stringResource(R.string.webdav_hide_password) else stringResource(R.string.webdav_show_password))
    }
}
