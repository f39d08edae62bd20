/*
 * Serialized tombstone set: a format version plus entries keyed by relative path.
 */
package com.jalvidor.livenote.sync

data class SyncTombstones(
    val version: Int = 1,
    val entries: Map<String, TombstoneEntry> = emptyMap(),
)
