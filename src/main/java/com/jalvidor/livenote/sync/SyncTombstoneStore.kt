/*
 * Keeps sync deletion tombstones as a JSON map from relative path to deletion record, stored in
 * the app's files directory. Deletes are recorded by load, modify and save. merge folds a remote
 * copy into the local one. isDeleted and projectIdsDeleted query the result, and prune drops old
 * entries.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import com.google.gson.Gson
import com.jalvidor.livenote.data.LiveNoteGson
import java.io.File

internal object SyncTombstoneStore {
    const val REMOTE_NAME = ".sync_tombstones.json"
    private const val LOCAL_NAME = ".sync_tombstones.json"
    private val gson get() = LiveNoteGson.create()

    fun localFile(context: Context): File = File(context.filesDir, LOCAL_NAME)

    fun load(context: Context): SyncTombstones {
        val file = localFile(context)
        if (!file.isFile) return SyncTombstones()
        // A missing file, a read error or a parse error all yield an empty tombstone set, so a
        // corrupt file counts as no deletions.
        return runCatching {
            gson.fromJson(file.readText(), SyncTombstones::class.java)
        }.getOrNull() ?: SyncTombstones()
    }

    fun save(context: Context, tombstones: SyncTombstones) {
        localFile(context).writeText(gson.toJson(tombstones))
    }

    fun merge(local: SyncTombstones, remote: SyncTombstones?): SyncTombstones {
        if (remote == null || remote.entries.isEmpty()) return local
        val merged = LinkedHashMap<String, TombstoneEntry>(local.entries)
        for ((path, entry) in remote.entries) {
            val existing = merged[path]
            // The newer deletedAt wins, and on a tie the remote entry replaces the local one.
            // Example: local a=100 with remote a=100 and b=50 gives both a and b from remote.
            if (existing == null || entry.deletedAt >= existing.deletedAt) {
                merged[path] = entry
            }
        }
        return SyncTombstones(entries = merged)
    }

    /**
     * The key is the prefix with a trailing slash, such as "projects/p1/", and isDeleted matches
     * every path inside it. Deleting again overwrites the entry with the new time.
     */
    fun recordProjectDelete(context: Context, projectId: String) {
        val now = System.currentTimeMillis()
        val deviceId = SyncDeviceId.get(context)
        val tombstones = load(context)
        val prefix = SyncTombstonePolicy.projectPrefix(projectId)
        val updated =
            tombstones.copy(
                entries =
                    tombstones.entries +
                        (
                            prefix to
                                TombstoneEntry(
                                    deletedAt = now,
                                    deviceId = deviceId,
                                    kind = TombstoneKind.PROJECT,
                                )
                        ),
            )
        save(context, updated)
    }

    fun recordFileDelete(context: Context, relativePath: String) {
        // Paths the filter marks as excluded temp paths get no tombstone.
        if (SyncAssetFilter.isExcludedTempPath(relativePath)) return
        val now = System.currentTimeMillis()
        val deviceId = SyncDeviceId.get(context)
        val tombstones = load(context)
        save(
            context,
            tombstones.copy(
                entries =
                    tombstones.entries +
                        (
                            relativePath to
                                TombstoneEntry(
                                    deletedAt = now,
                                    deviceId = deviceId,
                                    kind = TombstoneKind.FILE,
                                )
                        ),
            ),
        )
    }

    fun isDeleted(relativePath: String, tombstones: SyncTombstones): Boolean {
        // Checks the exact path, then the path as a directory key, then its project prefix. For
        // example, "/projects/p1/a.md" trims to "projects/p1/a.md" and matches an entry for
        // "projects/p1/".
        val path = relativePath.trim('/')
        if (tombstones.entries[path] != null) return true
        if (tombstones.entries[path + "/"] != null) return true
        val projectId = extractProjectId(path) ?: return false
        val prefix = SyncTombstonePolicy.projectPrefix(projectId)
        return tombstones.entries[prefix] != null
    }

    /**
     * Only PROJECT entries count, and keys outside projects/ are skipped.
     */
    fun projectIdsDeleted(tombstones: SyncTombstones): Set<String> =
        tombstones.entries
            .filterValues { it.kind == TombstoneKind.PROJECT }
            .keys
            .mapNotNull { key ->
                extractProjectId(key.trimEnd('/'))
            }
            .toSet()

    fun prune(
        tombstones: SyncTombstones,
        activeLocalPaths: Set<String>,
        activeRemotePaths: Set<String>,
    ): SyncTombstones {
        val now = System.currentTimeMillis()
        val retention = SyncTombstonePolicy.TOMBSTONE_SYNC_RETENTION_MS
        val pruned =
            tombstones.entries.filterNot { (path, entry) ->
                if (now - entry.deletedAt < retention) return@filterNot false
                when (entry.kind) {
                    TombstoneKind.PROJECT -> {
                        val projectId = extractProjectId(path.trimEnd('/')) ?: return@filterNot true
                        val prefix = SyncTombstonePolicy.projectPrefix(projectId)
                        // An old project tombstone is removed once any local or remote path lies
                        // under its prefix again. Otherwise it is kept.
                        activeLocalPaths.any { it.startsWith(prefix) } ||
                            activeRemotePaths.any { it.startsWith(prefix) }
                    }
                    // Files follow the same rule, using an exact path match.
                    TombstoneKind.FILE ->
                        activeLocalPaths.contains(path) || activeRemotePaths.contains(path)
                }
            }
        return SyncTombstones(entries = pruned)
    }

    fun remotePathsForProject(projectId: String): List<String> {
        val prefix = SyncTombstonePolicy.projectPrefix(projectId)
        // For example, "p1" gives "projects/p1" and "projects/p1/project.json".
        return listOf(prefix.trimEnd('/'), prefix + "project.json")
    }

    private fun extractProjectId(relativePath: String): String? {
        if (!relativePath.startsWith("projects/")) return null
        // Returns the first segment after projects/, or null when that segment is blank, as in
        // "projects//x".
        return relativePath.removePrefix("projects/").substringBefore('/').ifBlank { null }
    }
}
