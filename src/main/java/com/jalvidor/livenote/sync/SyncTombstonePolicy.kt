/*
 * Shared tombstone retention period and the path prefix that stands for a whole project.
 */
package com.jalvidor.livenote.sync

internal object SyncTombstonePolicy {
    /** 墓碑的保留时长（30 天），超过后才会被清理。 */
    const val TOMBSTONE_SYNC_RETENTION_MS = 30L * 24 * 60 * 60 * 1000

    fun projectPrefix(projectId: String): String = "projects/$projectId/"
}
