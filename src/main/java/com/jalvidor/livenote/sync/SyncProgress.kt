/*
 * Snapshot of a sync run: phase, current file, completed/total counts, and message.
 */
package com.jalvidor.livenote.sync

data class SyncProgress(
    val phase: SyncPhase = SyncPhase.IDLE,
    val currentFile: String? = null,
    val completed: Int = 0,
    val total: Int = 0,
    val message: String? = null,
)
