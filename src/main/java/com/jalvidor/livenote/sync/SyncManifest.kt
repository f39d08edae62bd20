/*
 * Holds persisted sync bookkeeping: last sync time and device, per-file entries, and per-project
 * revision and branch maps.
 */
package com.jalvidor.livenote.sync

import android.os.Build

data class SyncManifest(
    val version: Int = 1,
    val lastSyncAt: Long = 0L,
    val lastSyncDevice: String = Build.MODEL,
    val files: Map<String, ManifestEntry> = emptyMap(),
    val projectSyncRevisions: Map<String, Long> = emptyMap(),
    val resolvedRemoteBranches: Map<String, String> = emptyMap(),
)
