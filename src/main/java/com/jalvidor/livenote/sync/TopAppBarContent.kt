/*
 * Top bar for the WebDAV settings screen, with a title, a text back button and fixed panel colors.
 * The back button's click handler is built from onBack plus the config store, context and config
 * state, so the click gets more than the plain back callback.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvidor.livenote.R
import com.jalvidor.livenote.ui.theme.FixedPanelColors

/**
 * The opt-in is needed because Material 3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopAppBarContent(
    onBack: () -> Unit,
    configStore: WebDavConfigStore,
    context: Context,
    config: MutableState<WebDavConfig>
) {
    TopAppBar(
        title = { Text(stringResource(R.string.settings_webdav), style = MaterialTheme.typography.titleLarge) },
        navigationIcon = { TextButton(onClick = BackButtonClick(onBack, configStore, context, config)) { Text(stringResource(R.string.action_back)) } },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = FixedPanelColors.background,
            titleContentColor = FixedPanelColors.textPrimary,
            navigationIconContentColor = FixedPanelColors.textPrimary,
            actionIconContentColor = FixedPanelColors.textPrimary
        )
    )
}
