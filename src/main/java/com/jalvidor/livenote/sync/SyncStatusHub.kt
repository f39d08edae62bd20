/*
 * Holds the app-wide sync status as a StateFlow that observers collect while sync code pushes
 * updates. init seeds the last sync time and auto-sync flag from stored values. beginSync,
 * reportProgress and finishSync bracket one run, and each replaces the whole state through copy.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SyncStatusHub {
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    /**
     * Keeps any in-flight sync fields and refreshes only the persisted timestamp and flag.
     */
    fun init(context: Context) {
        _state.value =
            _state.value.copy(
                lastSyncAt = SyncEngine.lastSyncAt(context),
                autoSyncEnabled = WebDavConfigStore(context).load().autoSyncEnabled,
            )
    }

    fun beginSync() {
        _state.value =
            _state.value.copy(
                isSyncing = true,
                progress = SyncProgress(phase = SyncPhase.CONNECTING, message = ""),
                lastError = null,
            )
    }

    fun reportProgress(progress: SyncProgress) {
        _state.value = _state.value.copy(progress = progress)
    }

    /**
     * On failure the previous lastSyncAt and conflicts are kept and the message becomes lastError.
     * On success lastError is cleared and conflicts are replaced, even by an empty list.
     */
    fun finishSync(result: SyncResult) {
        _state.value =
            _state.value.copy(
                isSyncing = false,
                progress =
                    SyncProgress(
                        phase = if (result.success) SyncPhase.DONE else SyncPhase.ERROR,
                        message = result.message,
                    ),
                lastSyncAt = if (result.success) result.lastSyncAt else _state.value.lastSyncAt,
                lastError = if (result.success) null else result.message,
                conflicts =
                    if (result.success) result.conflicts else _state.value.conflicts,
            )
    }

    fun updateAutoSyncEnabled(enabled: Boolean) {
        _state.value = _state.value.copy(autoSyncEnabled = enabled)
    }
}
