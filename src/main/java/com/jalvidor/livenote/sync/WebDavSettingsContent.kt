/*
 * Draws the WebDAV sync settings screen as one scrolling column whose state is all owned by the
 * caller. Four text fields edit the shared config state, a status area reads the sync state, and
 * the buttons and checkboxes pass their events to handler objects built from the view model,
 * config store, context and config. Each field edit assigns a fresh copy of the config, so every
 * reader of that state recomposes. The advanced buttons appear only while showAdvancedSync is
 * true, and the invisible tap area at the bottom passes that flag, with its tap counters, to its
 * handler.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.jalvidor.livenote.R
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.livenote.data.LiveNoteViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads syncState but never writes it. The two tap-counter states are only forwarded to
 * BottomTapHandler, and isConfigured only gates whether the action buttons are enabled.
 */
@Composable
internal fun WebDavSettingsContent(
    padding: PaddingValues,
    isConfigured: Boolean,
    config: MutableState<WebDavConfig>,
    showPassword: MutableState<Boolean>,
    syncState: State<SyncState>,
    viewModel: LiveNoteViewModel,
    configStore: WebDavConfigStore,
    context: Context,
    showAdvancedSync: MutableState<Boolean>,
    lastBottomTapAt: MutableState<Long>,
    bottomTapCount: MutableState<Int>
) {

    // The caller's padding is applied before verticalScroll and the 16dp padding after it, so the
    // outer inset stays fixed while the inner margin scrolls with the content.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A copy is assigned rather than a field being mutated, so the state sees a new value; the
        // input is neither trimmed nor validated here.
        OutlinedTextField(
            value = config.value.serverUrl,
            onValueChange = { config.value = config.value.copy(serverUrl = it) },
            label = { Text(stringResource(R.string.webdav_server_url)) },
            placeholder = { Text(stringResource(R.string.webdav_server_url_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = config.value.username,
            onValueChange = { config.value = config.value.copy(username = it) },
            label = { Text(stringResource(R.string.webdav_username)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The password is masked with '*' unless showPassword is true, and the trailing toggle
        // receives the same state object, so flipping it re-renders this field.
        OutlinedTextField(
            value = config.value.password,
            onValueChange = { config.value = config.value.copy(password = it) },
            label = { Text(stringResource(R.string.webdav_password)) },
            visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation('*'),
            trailingIcon = {
                TogglePasswordButton(showPassword = showPassword)
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = config.value.remoteRoot,
            onValueChange = { config.value = config.value.copy(remoteRoot = it) },
            label = { Text(stringResource(R.string.webdav_remote_root)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Divider()

        // A lastSyncAt of zero or less counts as never synced and hides the line. Otherwise the
        // value is read as epoch milliseconds and formatted in the device's default locale and
        // time zone, e.g. "2024-03-05 14:07".
        syncState.value.lastSyncAt.takeIf { it > 0 }?.let { ts ->
            StyledText(
                text = stringResource(R.string.webdav_last_sync, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ts))),
                fontSize = 14f,
                color = Color.Gray
            )
        }
        // Shown only while lastError is non-null, so it appears alongside the last-sync line
        // rather than replacing it.
        syncState.value.lastError?.let { error ->
            StyledText(
                text = stringResource(R.string.webdav_last_error, error),
                fontSize = 14f,
                color = Color.Red
            )
        }

        if (syncState.value.isSyncing) {
            val total = syncState.value.progress.total
            // The guard keeps a zero total from producing NaN. For example, 3 completed of 12
            // gives 0.25, while 0 of 0 gives 0f.
            LinearProgressIndicator(
                progress = if (total > 0) syncState.value.progress.completed.toFloat() / total else 0f,
                modifier = Modifier.fillMaxWidth()
            )
            syncState.value.progress.message?.let { msg ->
                StyledText(text = msg, fontSize = 12f, color = Color.Gray)
            }
        }

        // Disabled while a sync runs or before the config is complete; the two advanced buttons
        // use the same condition. A new handler object is built on each recomposition.
        Button(
            onClick = IncrementalSyncHandler(viewModel, configStore, context, config),
            modifier = Modifier.fillMaxWidth(),
            enabled = !syncState.value.isSyncing && isConfigured
        ) {
            Text(stringResource(R.string.webdav_sync_now))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new checked value goes to the handler, which saves it at once.
            Checkbox(
                checked = config.value.syncOnWifiOnly,
                onCheckedChange = WifiOnlyChangedHandler(config, configStore, context)
            )
            Text(stringResource(R.string.webdav_wifi_only))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Mirrors the Wi-Fi-only row: the handler gets the same config, store and context and
            // receives the new checked value.
            Checkbox(
                checked = config.value.autoSyncEnabled,
                onCheckedChange = SyncFlagChangedHandler(config, configStore, context)
            )
            Text(stringResource(R.string.webdav_auto_sync))
        }

        if (showAdvancedSync.value) {
            // Both advanced actions take the same four arguments as the incremental sync handler
            // and differ only in which handler is built.
            OutlinedButton(
                onClick = FullDownloadHandler(viewModel, configStore, context, config),
                modifier = Modifier.fillMaxWidth(),
                enabled = !syncState.value.isSyncing && isConfigured
            ) {
                Text(stringResource(R.string.webdav_reset_meta))
            }
            OutlinedButton(
                onClick = FullUploadHandler(viewModel, configStore, context, config),
                modifier = Modifier.fillMaxWidth(),
                enabled = !syncState.value.isSyncing && isConfigured
            ) {
                Text(stringResource(R.string.webdav_force_upload))
            }

        }

        // The header shows the conflict count, and one card follows for each conflict in list
        // order.
        if (syncState.value.conflicts.isNotEmpty()) {
            Divider()
            StyledText(text = stringResource(R.string.webdav_conflicts, syncState.value.conflicts.size), fontSize = 16f, color = Color.Black)
            syncState.value.conflicts.forEach { conflict ->
                ConflictCard(conflict = conflict)
            }
        }

        // Keeps the hidden tap area below the last visible control.
        Spacer(Modifier.height(48.dp))

        // Invisible tap area; its taps are counted to reveal the advanced sync actions
        val bottomHiddenInteraction = remember { MutableInteractionSource() }
        // The box has no content and a null indication, so taps show no ripple; the fixed 72dp
        // height sets how large the target is.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .clickable(
                    interactionSource = bottomHiddenInteraction,
                    indication = null,
                    onClick = BottomTapHandler(lastBottomTapAt, bottomTapCount, showAdvancedSync)
                )
        )
    }
}
