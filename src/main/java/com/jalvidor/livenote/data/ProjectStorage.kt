/*
 * Persists LiveNoteModel projects as one project.json per project plus a shared index.json in the
 * app's files directory, and converts an older single projects.json list on first load. loadAll
 * runs that conversion, reads the index and loads each listed project, while saveAll writes every
 * project file before the index. Read failures are logged and returned as null rather than thrown.
 * The sync helpers list existing relative paths under the files directory and map such paths back
 * to files, refusing any that leave it.
 */
package com.jalvidor.livenote.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvidor.livenote.sync.SyncAssetFilter
import java.io.File

object ProjectStorage {
    private const val TAG = "ProjectStorage"
    private const val LEGACY_FILE = "projects.json"
    private const val INDEX_FILE = "index.json"
    private const val PROJECT_JSON = "project.json"

    /**
     * Summary row copied from a LiveNoteModel by saveAll; it does not hold the project's full
     * content.
     */
    data class ProjectIndexEntry(
        val id: String,
        val name: String,
        val coverFile: String,
        val createdAt: Long,
        val updatedAt: Long,
        val orientation: Orientation = Orientation.VERTICAL,
        val aspectRatio: Float = 0f,
    )

    data class ProjectIndex(
        val version: Int = 1,
        val projects: List<ProjectIndexEntry> = emptyList(),
    )

    fun indexFile(context: Context) = File(context.filesDir, INDEX_FILE)
    fun legacyProjectsFile(context: Context) = File(context.filesDir, LEGACY_FILE)
    fun projectJsonFile(context: Context, projectId: String) = File(projectDir(context, projectId), PROJECT_JSON)

    /**
     * Migration must run first, or the first load after an upgrade would find no index and return
     * an empty list.
     */
    fun loadAll(context: Context, gson: Gson): List<LiveNoteModel> {
        migrateLegacyIfNeeded(context, gson)
        val index = readIndex(context, gson) ?: return emptyList()
        /**
         * Projects come back in index order; an entry whose file is missing or fails to parse is
         * logged and dropped.
         */
        return index.projects.mapNotNull { loadProject(context, gson, it.id).also { p ->
            if (p == null) Log.w(TAG, "Missing project.json for ${it.id}")
        }}
    }

    fun saveAll(context: Context, gson: Gson, projects: List<LiveNoteModel>) {
        val rootDir = projectsRootDir(context)
        rootDir.mkdirs()

        // Project files are written before the index, so if a write throws partway through, the
        // index still lists the previous set.
        val indexEntries = projects.map { project ->
            saveProject(context, gson, project)
            ProjectIndexEntry(
                id = project.id,
                name = project.name,
                coverFile = project.coverFile,
                createdAt = project.createdAt,
                updatedAt = project.updatedAt,
                orientation = project.orientation,
                aspectRatio = project.aspectRatio,
            )
        }
        // Projects absent from the passed list are left on disk but no longer indexed.
        val index = ProjectIndex(projects = indexEntries)
        indexFile(context).writeText(gson.toJson(index))
        Log.d(TAG, "Saved ${index.projects.size} projects to split storage")
    }

    fun saveProject(context: Context, gson: Gson, project: LiveNoteModel) {
        val projectDir = projectDir(context, project.id)
        projectDir.mkdirs()
        projectJsonFile(context, project.id).writeText(gson.toJson(project))
    }

    fun loadProject(context: Context, gson: Gson, projectId: String): LiveNoteModel? {
        val file = projectJsonFile(context, projectId)
        if (!file.isFile) return null
        return try {
            gson.fromJson(file.readText(), LiveNoteModel::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load project $projectId", e)
            null
        }
    }

    /**
     * The index is not changed here, so a still-listed project is skipped with a warning by
     * loadAll until the index is rewritten.
     */
    fun deleteProject(context: Context, projectId: String) {
        projectDir(context, projectId).deleteRecursively()
    }

    fun readIndex(context: Context, gson: Gson): ProjectIndex? {
        val file = indexFile(context)
        if (!file.isFile) return null
        return try {
            gson.fromJson(file.readText(), ProjectIndex::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read index", e)
            null
        }
    }

    fun writeIndex(context: Context, gson: Gson, index: ProjectIndex) {
        indexFile(context).writeText(gson.toJson(index))
    }

    /**
     * Runs only while index.json is absent and projects.json exists. After a successful saveAll
     * the index exists, so later calls stop at the first check even if the rename fails. On an
     * exception the legacy file stays and the next load retries.
     */
    private fun migrateLegacyIfNeeded(context: Context, gson: Gson) {
        val indexFile = indexFile(context)
        if (indexFile.exists()) return

        val legacyFile = legacyProjectsFile(context)
        if (!legacyFile.isFile) return

        try {
            val type = object : TypeToken<List<LiveNoteModel>>() {}.type
            // A null parse result becomes an empty list, which still writes an empty index.
            val projects: List<LiveNoteModel> = gson.fromJson(legacyFile.readText(), type) ?: emptyList()
            Log.d(TAG, "Migrating ${projects.size} projects from legacy projects.json")
            saveAll(context, gson, projects)
            legacyFile.renameTo(File(legacyFile.parentFile, "projects.json.bak"))
        } catch (e: Exception) {
            Log.e(TAG, "Legacy migration failed", e)
        }
    }

    fun listSyncableRelativePaths(context: Context, gson: Gson): List<String> {
        val paths = mutableListOf<String>()
        if (indexFile(context).isFile) {
            paths.add("index.json")
        }
        // If the index is missing or unreadable, the list gathered so far is returned without the
        // final filter.
        val index = readIndex(context, gson) ?: return paths
        index.projects.forEach { entry ->
            val projectId = entry.id
            if (projectJsonFile(context, projectId).isFile) {
                paths.add("projects/$projectId/project.json")
            }
            // The project is parsed again to learn which asset files it references; an unreadable
            // project adds nothing here.
            loadProject(context, gson, projectId)?.let { project ->
                SyncAssetFilter.collectAssetFileNames(project).forEach { fileName ->
                    val file = File(projectDir(context, projectId), fileName)
                    if (file.isFile) {
                        paths.add("projects/$projectId/$fileName")
                    }
                }
            }
        }
        return paths.filter { SyncAssetFilter.isSyncableRelativePath(it) }
    }

    /**
     * canonicalPath resolves ".." and symlinks, so "a/../index.json" passes while "../x" throws
     * IllegalArgumentException. Appending the separator also rejects a sibling folder whose name
     * merely starts with the base path.
     */
    fun resolveLocalFile(context: Context, relativePath: String): File {
        val file = File(context.filesDir, relativePath)
        val basePath = context.filesDir.canonicalPath
        val targetPath = file.canonicalPath
        require(targetPath == basePath || targetPath.startsWith(basePath + File.separator)) {
            "Path outside of files directory: $relativePath"
        }
        return file
    }
}
