/*
 * Immutable snapshot of sync status: progress, last result, unresolved conflicts and the auto-sync
 * flag.
 */
package com.jalvidor.livenote.sync

data class SyncState(
    val isSyncing: Boolean = false,
    val progress: SyncProgress = SyncProgress(),
    val lastSyncAt: Long = 0L,
    val lastError: String? = null,
    val conflicts: List<ProjectConflict> = emptyList(),
    val autoSyncEnabled: Boolean = true,
)
