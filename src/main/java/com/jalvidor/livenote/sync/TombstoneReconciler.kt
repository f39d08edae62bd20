/*
 * Applies sync tombstones on both sides. applyLocalDeletes first drops deleted projects from the
 * local index and their directories. It then deletes each tombstoned file, together with its
 * .strokes.webp and .strokes.webp.rev siblings, unless the file changed after the deletion time.
 * deleteRemotePaths sends one tree delete per distinct project and one delete per file through the
 * WebDAV client, ignoring each failure.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import com.google.gson.Gson
import com.jalvidor.livenote.data.ProjectStorage
import com.jalvidor.livenote.data.projectDir
import java.io.File

/**
 * 让墓碑在本地与远端同时生效：补删本地残留、清理远端 projects/{id}/。
 */
object TombstoneReconciler {
    fun applyLocalDeletes(
        context: Context,
        gson: Gson,
        tombstones: SyncTombstones,
    ) {
        val projectIds = SyncTombstoneStore.projectIdsDeleted(tombstones)
        if (projectIds.isNotEmpty()) {
            ProjectStorage.readIndex(context, gson)?.let { index ->
                val filtered = index.projects.filter { it.id !in projectIds }
                // The index is rewritten only when at least one project was actually removed.
                if (filtered.size != index.projects.size) {
                    ProjectStorage.writeIndex(context, gson, index.copy(projects = filtered))
                }
            }
            projectIds.forEach { id ->
                val dir = projectDir(context, id)
                if (dir.exists()) dir.deleteRecursively()
            }
        }
        tombstones.entries.forEach { (path, entry) ->
            if (entry.kind != TombstoneKind.FILE) return@forEach
            val file = ProjectStorage.resolveLocalFile(context, path)
            if (!file.isFile) return@forEach
            // A local edit newer than the deletion wins: with deletedAt 1000 and lastModified
            // 1200, the file is kept.
            if (file.lastModified() <= entry.deletedAt) {
                file.delete()
                File(file.parentFile, "${file.name}.strokes.webp").takeIf { it.isFile }?.delete()
                File(file.parentFile, "${file.name}.strokes.webp.rev").takeIf { it.isFile }?.delete()
            }
        }
    }

    fun deleteRemotePaths(
        client: WebDavClient,
        tombstones: SyncTombstones,
    ) {
        val deletedProjectIds = mutableSetOf<String>()
        tombstones.entries.forEach { (path, entry) ->
            when (entry.kind) {
                TombstoneKind.PROJECT -> {
                    // Reduces the path to its project id, for example "projects/abc/notes/"
                    // becomes "projects/abc/notes", then "abc/notes", then "abc". The set ensures
                    // each project tree is deleted only once, even when several tombstones name
                    // it.
                    val projectId = path.trimEnd('/').removePrefix("projects/").substringBefore('/')
                    if (projectId.isNotBlank() && deletedProjectIds.add(projectId)) {
                        // Failures are swallowed so one bad path does not stop the remaining
                        // deletes, and nothing records them.
                        runCatching { client.deleteProjectTree("projects/$projectId") }
                    }
                }
                TombstoneKind.FILE -> {
                    runCatching { client.deleteFile(path) }
                }
            }
        }
    }
}
