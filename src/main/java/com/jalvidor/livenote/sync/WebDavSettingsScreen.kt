/*
 * Builds the WebDAV sync settings screen and the helpers it uses to save settings, start a sync
 * and show conflicts. The screen loads the config from WebDavConfigStore into Compose state once.
 * It keeps UI flags for password visibility, the advanced section and bottom taps, and collects
 * the view model's sync state. It passes all of these to TopAppBarContent and
 * WebDavSettingsContent. saveConfig and saveSyncSettings write to the store before calling
 * SyncScheduler, and startSync always saves before asking the view model to sync. ConflictCard
 * shows one project conflict with its two update times and, when set, its resolution.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvidor.livenote.R
import com.jalvidor.livenote.component.StyledText
import com.jalvidor.livenote.data.LiveNoteViewModel
import com.jalvidor.livenote.ui.theme.FixedPanelColors
import com.jalvidor.livenote.ui.theme.FixedPanelTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WebDavSettingsScreen(viewModel: LiveNoteViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one store across recompositions, and the config is read from it only on first
    // composition, so store changes made elsewhere while the screen is shown do not appear here.
    val store = remember { WebDavConfigStore(context) }
    val config = remember { mutableStateOf(store.load()) }
    val showPassword = remember { mutableStateOf(false) }
    val showAdvancedSync = remember { mutableStateOf(false) }
    val bottomTapCount = remember { mutableStateOf(0) }
    val lastBottomTapAt = remember { mutableStateOf(0L) }
    val syncState = viewModel.syncState.collectAsState()
    // Recomputed on each recomposition from config.value, and all three fields must be non-blank,
    // so a URL and username with a password of only spaces still gives false.
    val isConfigured = config.value.serverUrl.isNotBlank() &&
        config.value.username.isNotBlank() &&
        config.value.password.isNotBlank()
    
    FixedPanelTheme {
        Scaffold(
            containerColor = FixedPanelColors.background,
            topBar = {
                // Leaving the screen persists the edited config first
                TopAppBarContent(onBack = onBack, configStore = store, context = context, config = config)
            }
        ) { innerPadding ->
            WebDavSettingsContent(
                padding = innerPadding,
                isConfigured = isConfigured,
                config = config,
                showPassword = showPassword,
                syncState = syncState,
                viewModel = viewModel,
                configStore = store,
                context = context,
                showAdvancedSync = showAdvancedSync,
                lastBottomTapAt = lastBottomTapAt,
                bottomTapCount = bottomTapCount
            )
        }
    }
}

fun saveConfig(
    store: WebDavConfigStore,
    context: Context,
    config: MutableState<WebDavConfig>
) {
    store.save(config.value)
    SyncScheduler.schedulePeriodicSync(context)
}

fun saveSyncSettings(
    store: WebDavConfigStore,
    context: Context,
    config: MutableState<WebDavConfig>,
    updated: WebDavConfig
) {
    // Updating the state first lets the screen show the new values at once, and the same object is
    // then written to the store.
    config.value = updated
    store.save(updated)
    SyncScheduler.schedulePeriodicSync(context)
    SyncStatusHub.updateAutoSyncEnabled(updated.autoSyncEnabled)
    // Turning auto sync off also cancels any pending auto sync, after the status hub has been told
    // the new flag.
    if (!updated.autoSyncEnabled) {
        SyncScheduler.cancelPendingAutoSync(context)
    }
}

fun startSync(
    viewModel: LiveNoteViewModel,
    store: WebDavConfigStore,
    context: Context,
    config: MutableState<WebDavConfig>,
    mode: SyncMode
) {
    // Saving first means on-screen edits are stored and periodic sync is rescheduled before
    // syncNow runs.
    saveConfig(store, context, config)
    viewModel.syncNow(mode)
}

@Composable
fun ConflictCard(conflict: ProjectConflict) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF3E0), RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        StyledText(text = conflict.projectName, fontSize = 14f, color = Color.Black)
        StyledText(
            text = stringResource(
                R.string.webdav_conflict_times,
                formatTime(conflict.localUpdatedAt),
                formatTime(conflict.remoteUpdatedAt)
            ),
            fontSize = 12f,
            color = Color.Gray
        )
        // The resolution line is shown only once the conflict has a resolvedAs value.
        conflict.resolvedAs?.let {
            StyledText(
                text = stringResource(
                    R.string.webdav_conflict_resolved,
                    resolutionLabel(it)
                ),
                fontSize = 12f,
                color = Color(0xFF2E7D32)
            )
        }
    }
}

private fun formatTime(timestamp: Long): String {
    // A new formatter is made per call, and the pattern gives month-day and hours:minutes with no
    // year or seconds, in the default locale and time zone.
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    return formatter.format(Date(timestamp))
}

@Composable
private fun resolutionLabel(resolution: ConflictResolution): String {
    // The when is used as a value and has no else branch, so adding a ConflictResolution case
    // stops compilation here until it gets a label.
    return when (resolution) {
        ConflictResolution.KEEP_LOCAL -> stringResource(R.string.conflict_keep_local)
        ConflictResolution.KEEP_REMOTE -> stringResource(R.string.conflict_keep_remote)
        ConflictResolution.KEEP_BOTH -> stringResource(R.string.conflict_keep_both)
    }
}
