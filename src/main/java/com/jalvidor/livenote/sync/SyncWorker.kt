/*
 * WorkManager job for one sync pass. It reads the saved WebDAV settings and succeeds without
 * syncing when credentials are incomplete or auto-sync is off. Otherwise it runs SyncEngine in the
 * mode passed through inputData and asks for a retry when the report is not successful.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters

class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val store = WebDavConfigStore(applicationContext)
        val config = store.load()
        if (!config.isConfigured || !config.autoSyncEnabled) {
            return Result.success()
        }
        val modeName = inputData.getString(KEY_MODE) ?: SyncMode.INCREMENTAL.name
        // A missing or unrecognised mode name falls back to INCREMENTAL instead of failing the
        // job.
        val mode = runCatching { SyncMode.valueOf(modeName) }.getOrDefault(SyncMode.INCREMENTAL)
        val report = SyncEngine(applicationContext).sync(mode)
        return if (report.success) Result.success() else Result.retry()
    }

    companion object {
        private const val KEY_MODE = "sync_mode"

        /**
         * Builds the input Data that doWork reads back under the same key.
         */
        fun inputData(mode: SyncMode): Data =
            Data.Builder().putString(KEY_MODE, mode.name).build()
    }
}
