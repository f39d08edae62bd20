/*
 * Deletion record for one path: when it was deleted, by which device, and whether it is a file or
 * a project.
 */
package com.jalvidor.livenote.sync

data class TombstoneEntry(
    val deletedAt: Long,
    val deviceId: String,
    val kind: TombstoneKind = TombstoneKind.FILE,
)
