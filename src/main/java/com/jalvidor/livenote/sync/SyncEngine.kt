/*
 * Runs a WebDAV sync of the app's project files in one of three modes (full upload, full download,
 * incremental), one run at a time per engine. sync takes a mutex and moves to the IO dispatcher,
 * and runSync checks the config and network before dispatching to the mode. Each mode merges local
 * and remote tombstones (deletion records), moves files through a TransferCollector, and then
 * writes a manifest of per-path SHA-256 hashes and etags. The incremental mode judges each path's
 * direction by comparing its current hash and etag with that manifest. Before that, it settles
 * project-level conflicts on project.json by updatedAt, keeping the remote side as a renamed copy
 * on a tie. Progress goes both to the caller's callback and to SyncStatusHub, and the finish time
 * is stored in the manifest and in shared preferences.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.jalvidor.livenote.data.LiveNoteGson
import com.jalvidor.livenote.data.LiveNoteModel
import com.jalvidor.livenote.data.ProjectStorage
import com.jalvidor.livenote.data.projectDir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.util.UUID

/**
 * Holds no per-run state in fields; everything a run needs is loaded from the config store, the
 * manifest store and the tombstone store at the start of each run.
 */
class SyncEngine(private val context: Context) {

    private val gson: Gson = LiveNoteGson.create()
    private val configStore = WebDavConfigStore(context)
    /**
     * Serialises sync calls on this instance, so two runs never read and write the manifest and
     * tombstone files at the same time; a second caller suspends until the first run returns.
     */
    private val mutex = Mutex()

    /**
     * The lock is taken before switching to Dispatchers.IO, so callers that are waiting only
     * suspend and do not hold an IO thread.
     */
    suspend fun sync(
        mode: SyncMode,
        onProgress: (SyncProgress) -> Unit = {},
    ): SyncResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            runSync(mode, onProgress)
        }
    }

    /**
     * Takes neither the mutex nor a dispatcher switch, so it runs on the caller's thread and may
     * overlap a running sync.
     */
    fun testConnection(): Result<Unit> {
        val config = configStore.load()
        if (!config.isConfigured) {
            return Result.failure(IllegalStateException("WebDAV 未配置"))
        }
        return WebDavClient(config).testConnection()
    }

    /**
     * Fans each progress event out to the caller's callback first and then to the shared
     * SyncStatusHub.
     */
    private fun report(onProgress: (SyncProgress) -> Unit, progress: SyncProgress) {
        onProgress(progress)
        SyncStatusHub.reportProgress(progress)
    }

    /**
     * The two early returns come before beginSync, so a skipped sync is never reported to
     * SyncStatusHub. Every path after beginSync reaches finishSync, either through also on the
     * mode's result or in the catch block.
     */
    private fun runSync(mode: SyncMode, onProgress: (SyncProgress) -> Unit): SyncResult {
        val config = configStore.load()
        if (!config.isConfigured) {
            return SyncResult(success = false, message = "请先在设置中配置 WebDAV")
        }
        // Wi‑Fi or Ethernet both pass isOnWifi, so the wifi-only setting only blocks other
        // transports, or having no active network.
        if (config.syncOnWifiOnly && !isOnWifi()) {
            return SyncResult(
                success = false,
                message = "当前非 Wi‑Fi 网络，已跳过同步",
            )
        }

        SyncStatusHub.beginSync()
        try {
            report(onProgress, SyncProgress(phase = SyncPhase.CONNECTING, message = "连接服务器…"))
            // Removes the old local trash directory before any transfer, whatever the mode.
            cleanupLegacySyncTrash(context)
            val client = WebDavClient(config)
            client.ensureRemoteRootExists()

            return when (mode) {
                SyncMode.FULL_UPLOAD -> fullUpload(client, config) { report(onProgress, it) }
                SyncMode.FULL_DOWNLOAD -> fullDownload(client, config) { report(onProgress, it) }
                SyncMode.INCREMENTAL -> incrementalSync(client, config) { report(onProgress, it) }
            }.also { SyncStatusHub.finishSync(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Sync failed", e)
            report(onProgress, SyncProgress(SyncPhase.ERROR, message = e.message))
            return SyncResult(success = false, message = e.message ?: "同步失败")
                .also { SyncStatusHub.finishSync(it) }
        }
    }

    private fun fullUpload(
        client: WebDavClient,
        config: WebDavConfig,
        onProgress: (SyncProgress) -> Unit,
    ): SyncResult {
        // The remote manifest is used here only for its key set, as the remote path list for
        // tombstone pruning. With no readable manifest that list is empty.
        val remote = fetchRemoteManifest(client)
        val remotePaths = remote?.files?.keys?.toSet() ?: emptySet()
        val tombstones = reconcileTombstones(client, remotePaths)
        // Tombstoned paths are deleted remotely before uploading, so a deleted project is not
        // re-created on the server.
        TombstoneReconciler.deleteRemotePaths(client, tombstones)

        val paths = ProjectStorage.listSyncableRelativePaths(context, gson)
            .filter { !SyncTombstoneStore.isDeleted(it, tombstones) }
        val transfer = TransferCollector()

        paths.forEachIndexed { index, path ->
            onProgress(SyncProgress(SyncPhase.UPLOADING, path, index, paths.size, "上传 $path"))
            val local = ProjectStorage.resolveLocalFile(context, path)
            if (local.isFile) {
                transfer.upload(client, path, local)
            }
        }

        // The manifest is built from a fresh listing taken after the uploads, so etags match the
        // uploaded versions. Failed uploads get no entry because no previous manifest is passed,
        // so the next incremental run sees them as changed and uploads them again.
        val manifest = buildLocalManifest(config, client.listResources(""), transfer.failedUploads)
        uploadManifest(client, manifest)
        // Tombstones are uploaded only after the manifest, so both remote records reflect this
        // run.
        uploadTombstones(client, tombstones)
        onProgress(SyncProgress(SyncPhase.DONE, currentFile = null, completed = paths.size, total = paths.size))
        val message = formatTransferMessage("已上传", transfer.uploaded, transfer.downloaded, transfer.errors)
        // Success stays true even when some files failed; those appear only in errors and in the
        // skipped count of the message.
        return SyncResult(
            success = true,
            message = message,
            uploaded = transfer.uploaded,
            lastSyncAt = System.currentTimeMillis(),
            errors = transfer.errors,
        ).also { saveSyncTime(it.lastSyncAt, manifest) }
    }

    private fun fullDownload(
        client: WebDavClient,
        config: WebDavConfig,
        onProgress: (SyncProgress) -> Unit,
    ): SyncResult {
        onProgress(SyncProgress(SyncPhase.SCANNING, message = "扫描远端文件…"))
        // Only plain files with a non-blank path are kept, and the filters drop paths that are not
        // syncable, excluded temp paths, and the two bookkeeping files. The manifest name is taken
        // from the local manifest file's name.
        val remoteResources = client.listResources("")
            .filter { !it.isCollection && it.path.isNotBlank() }
            .filter { SyncAssetFilter.isSyncableRelativePath(it.path) }
            .filter { !SyncAssetFilter.isExcludedTempPath(it.path) }
            .filter { it.path != SyncManifestStore.manifestFile(context).name }
            .filter { it.path != ".sync_tombstones.json" }
        val remotePaths = remoteResources.map { it.path }.toSet()
        val tombstones = reconcileTombstones(client, remotePaths)
        TombstoneReconciler.deleteRemotePaths(client, tombstones)

        val transfer = TransferCollector()
        val toDownload = remoteResources.filter { !SyncTombstoneStore.isDeleted(it.path, tombstones) }
        toDownload.forEachIndexed { index, remote ->
            onProgress(SyncProgress(SyncPhase.DOWNLOADING, remote.path, index, toDownload.size, "下载 ${remote.path}"))
            val local = ProjectStorage.resolveLocalFile(context, remote.path)
            transfer.download(client, remote.path, local)
        }
        // Local deletes run after the downloads, so a project whose deletion is recorded is
        // removed locally even though its remote copy was skipped.
        TombstoneReconciler.applyLocalDeletes(context, gson, tombstones)

        onProgress(
            SyncProgress(
                SyncPhase.DONE,
                completed = toDownload.size,
                total = toDownload.size,
            ),
        )

        // The etags come from the pre-download listing of the kept files. Local files absent from
        // that listing get a null etag, and this mode saves the manifest only locally (through
        // saveSyncTime), without uploading it.
        val manifest = buildLocalManifest(config, toDownload)
        uploadTombstones(client, tombstones)
        val message = formatTransferMessage("已下载", transfer.uploaded, transfer.downloaded, transfer.errors)
        return SyncResult(
            success = true,
            message = message,
            downloaded = transfer.downloaded,
            lastSyncAt = System.currentTimeMillis(),
            errors = transfer.errors,
        ).also { saveSyncTime(it.lastSyncAt, manifest) }
    }

    private fun incrementalSync(
        client: WebDavClient,
        config: WebDavConfig,
        onProgress: (SyncProgress) -> Unit,
    ): SyncResult {
        onProgress(SyncProgress(SyncPhase.SCANNING, message = "比对本地与远端…"))
        // The last locally saved manifest is the common base that both the conflict check and the
        // per-file decisions compare against.
        val oldManifest = SyncManifestStore.load(context, gson)
        val remoteManifest = fetchRemoteManifest(client)

        // With a remote manifest, etags come from its entries. Without one, paths are rebuilt from
        // the remote index.json and carry no etag, so remoteChangedSinceManifest only becomes
        // false for paths whose base etag is also null.
        val remoteResources = if (remoteManifest != null) {
            onProgress(SyncProgress(SyncPhase.SCANNING, message = "使用远端同步清单…"))
            remoteManifest.files.mapValues { RemoteResource(path = it.key, etag = it.value.etag) }
        } else {
            onProgress(SyncProgress(SyncPhase.SCANNING, message = "读取远端 index.json…"))
            val paths = buildRemotePathsFromIndex(client, config)
            paths.associateWith { RemoteResource(path = it) }
        }
        // The bookkeeping files are dropped by name so they are never planned as ordinary
        // transfers.
        val remotePaths = remoteResources.keys
            .filter { SyncAssetFilter.isSyncableRelativePath(it) }
            .filter { !SyncAssetFilter.isExcludedTempPath(it) }
            .filter { it != ".sync_manifest.json" }
            .filter { it != ".sync_tombstones.json" }
            .toSet()
        onProgress(SyncProgress(SyncPhase.RESOLVING_CONFLICTS, message = "同步删除记录…"))
        // The order matters: merge tombstones, delete local tombstoned files, then delete remote
        // ones, all before conflicts are detected, so a deleted project cannot be reported as a
        // conflict.
        val tombstones = reconcileTombstones(client, remotePaths)
        TombstoneReconciler.applyLocalDeletes(context, gson, tombstones)
        TombstoneReconciler.deleteRemotePaths(client, tombstones)
        // applyLocalDeletes 可能删除了墓碑项目目录，需重新扫描本地文件列表
        var localPaths = ProjectStorage.listSyncableRelativePaths(context, gson).toSet()
        val conflicts = detectProjectConflicts(
            client = client,
            localPaths = localPaths,
            remotePaths = remotePaths,
            oldManifest = oldManifest,
            remoteManifest = remoteManifest,
        )
        val resolvedConflicts = mutableListOf<ProjectConflict>()

        // 处理冲突时会更新 resolvedRemoteBranches，并在下载/上传计划之前保存本地 manifest。
        var currentManifest = oldManifest
        // Each resolution receives the manifest already updated by the previous ones. For example,
        // the second of two conflicts sees the first project's new base hash and branch record.
        if (conflicts.isNotEmpty()) {
            onProgress(SyncProgress(SyncPhase.RESOLVING_CONFLICTS, message = "处理 ${conflicts.size} 个冲突…"))
            for (conflict in conflicts) {
                val result = resolveConflict(client, config, conflict, oldManifest = currentManifest)
                resolvedConflicts.add(result)
                currentManifest = applyConflictResolutionToManifest(
                    oldManifest = currentManifest,
                    conflict = conflict,
                    resolved = result,
                )
            }
            SyncManifestStore.save(context, gson, currentManifest)
        }

        // 冲突解决后可能新增了本地项目，需重新扫描。
        if (resolvedConflicts.isNotEmpty()) {
            localPaths = ProjectStorage.listSyncableRelativePaths(context, gson).toSet()
        }

        val toDownload = mutableListOf<String>()
        val toUpload = mutableListOf<String>()

        // A path lands in at most one list. Downloads need the local hash to equal the base hash;
        // uploads of a path that exists remotely need it to differ; and paths missing locally or
        // not a file never reach the upload loop.
        for (remotePath in remotePaths) {
            if (SyncTombstoneStore.isDeleted(remotePath, tombstones)) continue
            // A remote path with no local copy is downloaded unless a tombstone covers it.
            if (remotePath !in localPaths) {
                toDownload.add(remotePath)
                continue
            }
            val localFile = ProjectStorage.resolveLocalFile(context, remotePath)
            if (!localFile.isFile) {
                toDownload.add(remotePath)
                continue
            }
            val localHash = FileHash.sha256(localFile)
            val oldEntry = currentManifest.files[remotePath]
            val remoteResource = remoteResources[remotePath]
            // A missing base entry counts as changed on both sides, because its null hash and etag
            // differ from the current values (unless the remote etag is also null).
            val localChangedSinceManifest = oldEntry?.sha256 != localHash
            val remoteChangedSinceManifest = oldEntry?.etag != remoteResource?.etag

            // Example: base sha "a"/etag "e1", local "a", remote "e1" is skipped here. Local "a"
            // with remote "e2" is downloaded below. Local "b" with remote "e1" falls through to
            // the upload loop.
            if (!localChangedSinceManifest && !remoteChangedSinceManifest) continue

            // The remote file is fetched for every changed path. For non-JSON files parsing fails,
            // giving null, so they take the else branch.
            val remoteProject = readRemoteProjectMeta(client, remotePath)
            val localProject = readLocalProjectMeta(remotePath)
            // For project.json, the path is downloaded only when the remote updatedAt is newer and
            // the local hash still equals the manifest entry (a change on both sides is a conflict,
            // resolved above). Otherwise nothing is downloaded here.
            if (remoteProject != null && localProject != null && remotePath.endsWith("project.json")) {
                when {
                    remoteProject.updatedAt > localProject.updatedAt ->
                        if (oldEntry?.sha256 == localHash) {
                            toDownload.add(remotePath)
                        }
                }
            } else {
                // For other files, a download needs all three: the local hash equals the manifest's,
                // the remote has an etag, and that etag differs from the manifest's.
                if (oldEntry?.sha256 == localHash &&
                    remoteResource?.etag != null &&
                    oldEntry?.etag != remoteResource.etag
                ) {
                    toDownload.add(remotePath)
                }
            }
        }

        // A local file is uploaded when the server lacks it or when its hash differs from the
        // base, which also covers files with no manifest entry.
        for (localPath in localPaths) {
            if (SyncTombstoneStore.isDeleted(localPath, tombstones)) continue
            val localFile = ProjectStorage.resolveLocalFile(context, localPath)
            if (!localFile.isFile) continue
            val localHash = FileHash.sha256(localFile)
            val oldEntry = currentManifest.files[localPath]
            if (localPath !in remotePaths || oldEntry?.sha256 != localHash) {
                toUpload.add(localPath)
            }
        }

        val total = toDownload.size + toUpload.size
        var completed = 0
        val transfer = TransferCollector()

        // Downloads run before uploads, and the completed counter runs across both, so progress
        // goes from 0 to total once.
        toDownload.forEach { path ->
            onProgress(SyncProgress(SyncPhase.DOWNLOADING, path, completed, total, "下载 $path"))
            transfer.download(client, path, ProjectStorage.resolveLocalFile(context, path))
            completed++
        }

        toUpload.forEach { path ->
            onProgress(SyncProgress(SyncPhase.UPLOADING, path, completed, total, "上传 $path"))
            val local = ProjectStorage.resolveLocalFile(context, path)
            if (local.isFile) {
                transfer.upload(client, path, local)
            }
            completed++
        }

        // Failed uploads keep their entry from currentManifest. resolvedRemoteBranches is copied
        // over because buildLocalManifest does not set it, and without it a kept-both branch would
        // be reported as a conflict again.
        val manifest = buildLocalManifest(config, client.listResources(""), transfer.failedUploads, currentManifest).copy(
            resolvedRemoteBranches = currentManifest.resolvedRemoteBranches,
        )
        uploadManifest(client, manifest)
        uploadTombstones(client, tombstones)
        onProgress(SyncProgress(SyncPhase.DONE, completed = total, total = total))

        val message = formatTransferMessage(
            prefix = "同步完成",
            uploaded = transfer.uploaded,
            downloaded = transfer.downloaded,
            errors = transfer.errors,
        )
        // Only conflicts that carry a resolution are returned to the caller.
        return SyncResult(
            success = true,
            message = message,
            uploaded = transfer.uploaded,
            downloaded = transfer.downloaded,
            conflicts = resolvedConflicts.filter { it.resolvedAs != null },
            lastSyncAt = System.currentTimeMillis(),
            errors = transfer.errors,
        ).also { saveSyncTime(it.lastSyncAt, manifest) }
    }

    /**
     * 检测双端都修改过的同一项目（项目级冲突，以 project.json 为准）。
     */
    private fun detectProjectConflicts(
        client: WebDavClient,
        localPaths: Set<String>,
        remotePaths: Set<String>,
        oldManifest: SyncManifest,
        remoteManifest: SyncManifest?,
    ): List<ProjectConflict> {
        // Project ids are the union of both sides; a project whose project.json is missing on
        // either side is dropped below.
        val projectIds = localPaths
            .mapNotNull { extractProjectId(it) }
            .toMutableSet()
        remotePaths.mapNotNull { extractProjectId(it) }.forEach { projectIds.add(it) }

        return projectIds.mapNotNull { projectId ->
            val projectJsonPath = "projects/$projectId/project.json"
            val localFile = ProjectStorage.resolveLocalFile(context, projectJsonPath)
            if (!localFile.isFile || projectJsonPath !in remotePaths) return@mapNotNull null

            val local = gson.fromJson(localFile.readText(), LiveNoteModel::class.java)
            val localHash = FileHash.sha256(localFile)
            // Without a base entry and hash, for instance a project never synced before, there is
            // nothing to compare against, so no conflict is raised.
            val oldEntry = oldManifest.files[projectJsonPath] ?: return@mapNotNull null
            val baseHash = oldEntry.sha256 ?: return@mapNotNull null
            val remoteBranchHash = resolveRemoteProjectHash(client, projectJsonPath, remoteManifest)
                ?: return@mapNotNull null

            // A remote version already kept as a conflict copy is not reported again until the
            // remote changes.
            if (oldManifest.resolvedRemoteBranches[projectId] == remoteBranchHash) {
                return@mapNotNull null
            }

            val localChanged = baseHash != localHash
            val remoteChanged = baseHash != remoteBranchHash
            // Example: base "a", local "b", remote "c" is a conflict. Remote "a" means only local
            // changed, and remote "b" means both sides already match, so neither is a conflict.
            if (!localChanged || !remoteChanged || localHash == remoteBranchHash) {
                return@mapNotNull null
            }

            ProjectConflict(
                projectId = projectId,
                projectName = local.name,
                localUpdatedAt = local.updatedAt,
                remoteUpdatedAt = local.updatedAt,
                localHash = localHash,
                remoteHash = remoteBranchHash,
            )
        }
    }

    /**
     * 远端项目在上次同步后的内容快照（优先 manifest，否则下载探测）。
     */
    private fun resolveRemoteProjectHash(
        client: WebDavClient,
        projectPath: String,
        remoteManifest: SyncManifest?,
    ): String? {
        // The remote manifest's hash is preferred because it avoids a download. Otherwise the file
        // is downloaded to a cache probe and hashed, and any failure yields null, which means no
        // conflict for that project.
        remoteManifest?.files?.get(projectPath)?.sha256?.let { return it }
        val probe = File(context.cacheDir, "conflict_probe_${projectPath.hashCode()}.json")
        return runCatching {
            client.downloadFile(projectPath, probe)
            FileHash.sha256(probe)
        }.getOrNull().also { probe.delete() }
    }

    private fun applyConflictResolutionToManifest(
        oldManifest: SyncManifest,
        conflict: ProjectConflict,
        resolved: ProjectConflict,
    ): SyncManifest {
        // Records the current local project.json as the new base, so that after resolution the
        // next detection sees the local side as unchanged.
        val projectPath = "projects/${conflict.projectId}/project.json"
        val file = ProjectStorage.resolveLocalFile(context, projectPath)
        if (!file.isFile) return oldManifest

        val hash = FileHash.sha256(file)
        val updatedAt = runCatching {
            gson.fromJson(file.readText(), LiveNoteModel::class.java).updatedAt
        }.getOrNull() ?: conflict.localUpdatedAt

        // KEEP_BOTH remembers the remote hash so detectProjectConflicts skips that same remote
        // version later. Picking one side forgets any earlier branch record for the project.
        val resolvedRemoteBranches = when (resolved.resolvedAs) {
            ConflictResolution.KEEP_BOTH ->
                oldManifest.resolvedRemoteBranches + (conflict.projectId to resolved.remoteHash)
            ConflictResolution.KEEP_LOCAL, ConflictResolution.KEEP_REMOTE ->
                oldManifest.resolvedRemoteBranches - conflict.projectId
            null -> oldManifest.resolvedRemoteBranches
        }

        return oldManifest.copy(
            files = oldManifest.files + (
                projectPath to ManifestEntry(
                    sha256 = hash,
                    lastModifiedUtc = file.lastModified(),
                    sizeBytes = file.length(),
                )
            ),
            projectSyncRevisions = oldManifest.projectSyncRevisions + (conflict.projectId to updatedAt),
            resolvedRemoteBranches = resolvedRemoteBranches,
        )
    }

    private fun resolveConflict(
        client: WebDavClient,
        config: WebDavConfig,
        conflict: ProjectConflict,
        oldManifest: SyncManifest,
    ): ProjectConflict {
        val remoteProjectPath = "projects/${conflict.projectId}/project.json"
        val localFile = ProjectStorage.resolveLocalFile(context, remoteProjectPath)

        // childFile rejects a project id that would place the temp file outside the cache
        // directory.
        val tempRemote = childFile(context.cacheDir, "remote_${conflict.projectId}.json")
        // Failures in this method are not caught, so they abort the whole sync through runSync's
        // catch block.
        client.downloadFile(remoteProjectPath, tempRemote)
        val remote = gson.fromJson(tempRemote.readText(), LiveNoteModel::class.java)
        val remoteHash = FileHash.sha256(tempRemote)
        tempRemote.delete()

        // The remote hash is recomputed from the downloaded file rather than taken from the
        // detection step.
        val resolved = conflict.copy(remoteUpdatedAt = remote.updatedAt, remoteHash = remoteHash)

        // The newer updatedAt wins. The comparison uses the local updatedAt captured at detection
        // time and the remote value just downloaded, and on a tie both versions are kept.
        return when {
            remote.updatedAt > conflict.localUpdatedAt -> {
                // The remote project.json overwrites the local one before its assets are fetched.
                client.downloadFile(remoteProjectPath, localFile)
                downloadProjectAssets(client, config, conflict.projectId, remote)
                resolved.copy(resolvedAs = ConflictResolution.KEEP_REMOTE)
            }
            conflict.localUpdatedAt > remote.updatedAt -> {
                client.uploadFile(remoteProjectPath, localFile)
                val local = gson.fromJson(localFile.readText(), LiveNoteModel::class.java)
                uploadProjectAssets(client, config, conflict.projectId, local)
                resolved.copy(resolvedAs = ConflictResolution.KEEP_LOCAL)
            }
            else -> {
                val branchAlreadyResolved =
                    oldManifest.resolvedRemoteBranches[conflict.projectId] == remoteHash
                if (!branchAlreadyResolved) {
                    // The remote version is imported as a new project only once per remote hash.
                    importRemoteProjectAsConflictCopy(client, config, conflict.projectId, remote)
                }
                resolved.copy(resolvedAs = ConflictResolution.KEEP_BOTH)
            }
        }
    }

    private fun importRemoteProjectAsConflictCopy(
        client: WebDavClient,
        config: WebDavConfig,
        remoteProjectId: String,
        remoteProject: LiveNoteModel,
    ) {
        // A fresh random id means the copy never reuses the original's directory or index entry.
        val newId = UUID.randomUUID().toString()
        val copy = remoteProject.copy(
            id = newId,
            name = "${remoteProject.name} (冲突副本)",
        )
        val dir = projectDir(context, newId).apply { mkdirs() }
        ProjectStorage.saveProject(context, gson, copy)

        val prefix = "projects/$remoteProjectId/"
        assetPathsForProject(remoteProjectId, remoteProject)
            .filter { !it.endsWith("project.json") }
            .forEach { remotePath ->
                val local = childFile(dir, remotePath.removePrefix(prefix))
                client.downloadFile(remotePath, local)
            }

        // With no readable local index the method returns after the files are saved, and no index
        // entry is added.
        val index = ProjectStorage.readIndex(context, gson) ?: return
        val entry = ProjectStorage.ProjectIndexEntry(
            id = newId,
            name = copy.name,
            coverFile = copy.coverFile,
            createdAt = copy.createdAt,
            updatedAt = copy.updatedAt,
            orientation = copy.orientation,
            aspectRatio = copy.aspectRatio,
        )
        ProjectStorage.writeIndex(context, gson, index.copy(projects = index.projects + entry))
    }

    private fun downloadProjectAssets(
        client: WebDavClient,
        config: WebDavConfig,
        projectId: String,
        project: LiveNoteModel,
    ) {
        val paths = assetPathsForProject(projectId, project)
            .filter { !it.endsWith("project.json") }
        // Each asset is caught on its own, so one missing or invalid path only logs a warning and
        // the rest still download.
        for (remotePath in paths) {
            runCatching {
                requireRelativeInside(remotePath)
                val local = ProjectStorage.resolveLocalFile(context, remotePath)
                client.downloadFile(remotePath, local)
            }.onFailure {
                Log.w(TAG, "Skip missing remote asset: $remotePath")
            }
        }
    }

    private fun uploadProjectAssets(
        client: WebDavClient,
        config: WebDavConfig,
        projectId: String,
        project: LiveNoteModel,
    ) {
        // This list includes project.json itself, and any upload failure propagates to the caller.
        for (remotePath in assetPathsForProject(projectId, project)) {
            val local = ProjectStorage.resolveLocalFile(context, remotePath)
            if (local.isFile) {
                client.uploadFile(remotePath, local)
            }
        }
    }

    /**
     * Returns project.json first, then one path per asset name that SyncAssetFilter collects from
     * the model.
     */
    private fun assetPathsForProject(projectId: String, project: LiveNoteModel): List<String> {
        val base = "projects/$projectId"
        val paths = mutableListOf("$base/project.json")
        SyncAssetFilter.collectAssetFileNames(project).forEach { name ->
            paths.add("$base/$name")
        }
        return paths
    }

    /**
     * Returns null both when the file is absent and when it cannot be downloaded or parsed; the
     * incremental mode then falls back to the index.
     */
    private fun fetchRemoteManifest(client: WebDavClient): SyncManifest? {
        val remotePath = ".sync_manifest.json"
        if (!client.fileExists(remotePath)) return null
        val temp = File(context.cacheDir, "remote_sync_manifest.json")
        return runCatching {
            client.downloadFile(remotePath, temp)
            gson.fromJson(temp.readText(), SyncManifest::class.java)
        }.getOrNull()
    }

    /**
     * If index.json cannot be downloaded, no remote paths are known, so every local file counts as
     * new and is uploaded.
     */
    private fun buildRemotePathsFromIndex(client: WebDavClient, config: WebDavConfig): Set<String> {
        val paths = mutableSetOf<String>()
        val indexTemp = File(context.cacheDir, "remote_index_pull.json")
        if (!runCatching { client.downloadFile("index.json", indexTemp) }.isSuccess) {
            return emptySet()
        }
        paths.add("index.json")
        val index = gson.fromJson(indexTemp.readText(), ProjectStorage.ProjectIndex::class.java)
        for (entry in index.projects) {
            // project.json is listed even when that project's own file cannot be fetched, but its
            // assets are then left out.
            paths.add("projects/${entry.id}/project.json")
            val project = fetchRemoteProject(client, entry.id) ?: continue
            paths.addAll(assetPathsForProject(entry.id, project))
        }
        return paths
    }

    private fun fetchRemoteProject(client: WebDavClient, projectId: String): LiveNoteModel? {
        return runCatching {
            val temp = childFile(context.cacheDir, "remote_project_$projectId.json")
            client.downloadFile(
                "projects/$projectId/project.json",
                temp,
            )
            gson.fromJson(temp.readText(), LiveNoteModel::class.java)
        }.getOrNull()
    }

    /**
     * Only local files get entries, so remote-only paths never appear. lastSyncAt set here is
     * overwritten later by saveSyncTime.
     */
    private fun buildLocalManifest(
        config: WebDavConfig,
        remote: List<RemoteResource>,
        failedUploads: Set<String> = emptySet(),
        previous: SyncManifest? = null,
    ): SyncManifest {
        val files = mutableMapOf<String, ManifestEntry>()
        val revisions = mutableMapOf<String, Long>()
        // Each entry keeps the etag that the given listing reports for its path.
        val remoteEtags = remote.associate { it.path to it.etag }
        val paths = ProjectStorage.listSyncableRelativePaths(context, gson)
        paths.forEach { path ->
            // A failed upload keeps its previous entry (or none), so the next sync uploads it again.
            if (path in failedUploads) {
                previous?.files?.get(path)?.let { files[path] = it }
                return@forEach
            }
            val file = ProjectStorage.resolveLocalFile(context, path)
            if (file.isFile) {
                files[path] = ManifestEntry(
                    sha256 = FileHash.sha256(file),
                    etag = remoteEtags[path],
                    lastModifiedUtc = file.lastModified(),
                    sizeBytes = file.length(),
                )
                // Project revisions come from updatedAt in each readable project.json; parse
                // failures just leave that project out.
                val projectId = extractProjectId(path)
                if (projectId != null && path.endsWith("project.json")) {
                    runCatching {
                        val model = gson.fromJson(file.readText(), LiveNoteModel::class.java)
                        revisions[projectId] = model.updatedAt
                    }
                }
            }
        }
        return SyncManifest(
            lastSyncAt = System.currentTimeMillis(),
            files = files,
            projectSyncRevisions = revisions,
        )
    }

    /**
     * Writes the local manifest file first and uploads that same file, so the local copy matches
     * the server until saveSyncTime rewrites it with the final time.
     */
    private fun uploadManifest(client: WebDavClient, manifest: SyncManifest) {
        val file = SyncManifestStore.manifestFile(context)
        file.writeText(gson.toJson(manifest))
        client.uploadFile(".sync_manifest.json", file)
    }

    /**
     * Merges local and remote records and prunes them against the paths currently on each side.
     * The result is saved only locally here; it reaches the server later through uploadTombstones.
     */
    private fun reconcileTombstones(
        client: WebDavClient,
        remotePaths: Set<String>,
    ): SyncTombstones {
        val localPaths = ProjectStorage.listSyncableRelativePaths(context, gson).toSet()
        val local = SyncTombstoneStore.load(context)
        val remote = fetchRemoteTombstones(client)
        val merged = SyncTombstoneStore.merge(local, remote)
        val pruned = SyncTombstoneStore.prune(merged, localPaths, remotePaths)
        SyncTombstoneStore.save(context, pruned)
        return pruned
    }

    /**
     * Returns null when the remote file is absent, cannot be downloaded, or cannot be parsed.
     */
    private fun fetchRemoteTombstones(client: WebDavClient): SyncTombstones? {
        if (!client.fileExists(".sync_tombstones.json")) return null
        val temp = File(context.cacheDir, "remote_tombstones_pull.json")
        return runCatching {
            client.downloadFile(".sync_tombstones.json", temp)
            gson.fromJson(temp.readText(), SyncTombstones::class.java)
        }.getOrNull()
    }

    /**
     * Saves before uploading because the upload reads the local tombstone file.
     */
    private fun uploadTombstones(client: WebDavClient, tombstones: SyncTombstones) {
        SyncTombstoneStore.save(context, tombstones)
        client.uploadFile(".sync_tombstones.json", SyncTombstoneStore.localFile(context))
    }

    private fun cleanupLegacySyncTrash(context: Context) {
        File(context.filesDir, "sync_trash").takeIf { it.isDirectory }?.deleteRecursively()
    }

    /**
     * The manifest's lastSyncAt and the preference value get the same time; lastSyncAt reads that
     * preference back.
     */
    private fun saveSyncTime(time: Long, manifest: SyncManifest) {
        SyncManifestStore.save(context, gson, manifest.copy(lastSyncAt = time))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SYNC, time)
            .apply()
    }

    private fun readLocalProjectMeta(path: String): LiveNoteModel? {
        val file = ProjectStorage.resolveLocalFile(context, path)
        if (!file.isFile) return null
        return runCatching { gson.fromJson(file.readText(), LiveNoteModel::class.java) }.getOrNull()
    }

    /**
     * The temp file is named from the path's hashCode and deleted whether or not parsing
     * succeeded.
     */
    private fun readRemoteProjectMeta(client: WebDavClient, path: String): LiveNoteModel? {
        val temp = File(context.cacheDir, "meta_${path.hashCode()}.json")
        return runCatching {
            client.downloadFile(path, temp)
            gson.fromJson(temp.readText(), LiveNoteModel::class.java)
        }.getOrNull().also { temp.delete() }
    }

    /**
     * Example: "projects/abc/img.png" gives "abc", "projects//x" gives null because the segment is
     * blank, and "index.json" gives null.
     */
    private fun extractProjectId(path: String): String? {
        if (!path.startsWith("projects/")) return null
        return path.removePrefix("projects/").substringBefore('/').ifBlank { null }
    }

    /**
     * Ethernet counts as Wi‑Fi here; having no active network or no capabilities counts as not
     * Wi‑Fi.
     */
    private fun isOnWifi(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * Example: uploaded 3, downloaded 0, 2 errors gives "prefix 3 个文件，2 个文件跳过"; with both counts
     * zero only the prefix is used.
     */
    private fun formatTransferMessage(
        prefix: String,
        uploaded: Int,
        downloaded: Int,
        errors: List<String>,
    ): String {
        val main = when {
            uploaded > 0 && downloaded > 0 -> "$prefix：↑$uploaded ↓$downloaded"
            uploaded > 0 -> "$prefix $uploaded 个文件"
            downloaded > 0 -> "$prefix $downloaded 个文件"
            else -> prefix
        }
        return if (errors.isEmpty()) main else "$main，${errors.size} 个文件跳过"
    }

    /**
     * Counts only successful transfers. errors is capped at 20 messages, while failedUploads keeps
     * every failed path for the manifest.
     */
    private class TransferCollector {
        var uploaded = 0
        var downloaded = 0
        val errors = mutableListOf<String>()
        val failedUploads = mutableSetOf<String>()

        /**
         * The path is checked before downloading, so an absolute path or one containing ".."
         * counts as a failure rather than writing a local file.
         */
        fun download(client: WebDavClient, path: String, local: File) {
            runCatching {
                requireRelativeInside(path)
                client.downloadFile(path, local)
            }
                .onSuccess { downloaded++ }
                .onFailure { recordFailure(path, it) }
        }

        /**
         * A failed upload is remembered so buildLocalManifest keeps the old entry and the file is
         * retried on the next sync.
         */
        fun upload(client: WebDavClient, path: String, local: File) {
            runCatching { client.uploadFile(path, local) }
                .onSuccess { uploaded++ }
                .onFailure { failedUploads.add(path); recordFailure(path, it) }
        }

        private fun recordFailure(path: String, error: Throwable) {
            Log.w(TAG, "Skip transfer: $path", error)
            if (errors.size < 20) {
                errors.add("$path: ${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    companion object {
        private const val TAG = "SyncEngine"
        private const val PREFS = "sync_prefs"
        private const val KEY_LAST_SYNC = "last_sync_at"

        /**
         * Checks the text only, after turning backslashes into slashes. Example: "a/../b" and
         * "/etc" are rejected, while "projects/x/a.png" passes.
         */
        private fun requireRelativeInside(path: String) {
            val normalized = path.replace('\\', '/')
            require(!normalized.startsWith("/") && normalized.split('/').none { it == ".." }) {
                "Invalid path: $path"
            }
        }

        /**
         * Compares canonical paths, so symlinks and ".." are resolved. Example: base "/c" with
         * name "../x" resolves to "/x", which does not start with "/c/" and is rejected.
         */
        private fun childFile(base: File, name: String): File {
            val file = File(base, name)
            val basePath = base.canonicalFile.path + File.separator
            require(file.canonicalPath.startsWith(basePath)) { "Invalid path: $name" }
            return file
        }

        /**
         * Returns 0 when no sync has ever finished.
         */
        fun lastSyncAt(context: Context): Long =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_SYNC, 0)
    }
}
