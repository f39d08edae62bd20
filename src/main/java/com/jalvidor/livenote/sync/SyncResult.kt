/*
 * Outcome of one sync run: success flag, message, transfer counts, conflicts, errors, and sync
 * time.
 */
package com.jalvidor.livenote.sync

data class SyncResult(
    val success: Boolean,
    val message: String,
    val uploaded: Int = 0,
    val downloaded: Int = 0,
    val conflicts: List<ProjectConflict> = emptyList(),
    val lastSyncAt: Long = 0L,
    val errors: List<String> = emptyList(),
)
