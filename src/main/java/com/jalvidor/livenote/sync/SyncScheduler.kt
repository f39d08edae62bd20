/*
 * Queues background SyncWorker runs through WorkManager, every request in incremental mode. Each
 * method reloads the WebDAV config first. When sync is unconfigured or auto sync is off, it skips
 * the request; periodic setup also cancels the periodic and push jobs. The Wi-Fi-only setting maps
 * to an unmetered-network constraint, otherwise to any connection.
 */
package com.jalvidor.livenote.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object SyncScheduler {
    private const val PUSH_WORK = "webdav_push"
    private const val PERIODIC_WORK = "webdav_periodic_sync"
    private const val PREFS = "sync_scheduler"
    private const val KEY_LAST_PULL = "last_pull_at"
    /**
     * 600000 ms is ten minutes between accepted pull requests.
     */
    private const val MIN_PULL_INTERVAL_MS = 600000L

    /** 写入后延迟推送，多次变更合并为一次上传 */
    fun schedulePush(context: Context, delaySeconds: Long = 5) {
        val config = WebDavConfigStore(context).load()
        if (!config.isConfigured || !config.autoSyncEnabled) return

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (config.syncOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
            )
            .build()

        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setInputData(SyncWorker.inputData(SyncMode.INCREMENTAL))
            .build()

        // REPLACE drops a still-pending push with the same name, so every new write restarts the
        // delay: writes at 0s and 3s with the 5s default give one run near 8s.
        WorkManager.getInstance(context).enqueueUniqueWork(
            PUSH_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /** 拉取远端变更，带节流 */
    fun schedulePull(context: Context) {
        val config = WebDavConfigStore(context).load()
        if (!config.isConfigured || !config.autoSyncEnabled) return

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A missing timestamp reads as 0, so the first pull passes. The time is stored before
        // enqueueing, so any call within ten minutes returns here even if that pull never ran
        // successfully.
        if (now - prefs.getLong(KEY_LAST_PULL, 0L) < MIN_PULL_INTERVAL_MS) return
        prefs.edit().putLong(KEY_LAST_PULL, now).apply()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (config.syncOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
            )
            .build()

        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(constraints)
            .setInputData(SyncWorker.inputData(SyncMode.INCREMENTAL))
            .build()

        // The timestamp in the name keeps each pull's work name distinct from the other pulls, so
        // they are not chained after one another.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "webdav_pull_${System.currentTimeMillis()}",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    fun schedulePeriodicSync(context: Context) {
        val config = WebDavConfigStore(context).load()
        val manager = WorkManager.getInstance(context)

        if (!config.isConfigured || !config.autoSyncEnabled) {
            manager.cancelUniqueWork(PERIODIC_WORK)
            manager.cancelUniqueWork(PUSH_WORK)
            return
        }

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(
                if (config.syncOnWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
            )
            .build()

        // Repeats every 60 minutes. UPDATE keeps an already enqueued periodic job but applies the
        // new request, such as changed network constraints.
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 60, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setInputData(SyncWorker.inputData(SyncMode.INCREMENTAL))
            .build()

        manager.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun cancelPendingAutoSync(context: Context) {
        // Cancels only the debounced push; periodic and pull work stay queued.
        WorkManager.getInstance(context).cancelUniqueWork(PUSH_WORK)
    }
}
