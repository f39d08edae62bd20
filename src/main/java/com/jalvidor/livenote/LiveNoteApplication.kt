/*
 * Startup hook that applies the chosen locale to the base context, exposes a process-wide context,
 * and then loads Premium state and schedules periodic sync.
 */
package com.jalvidor.livenote

import android.app.Application
import android.content.Context
import com.jalvidor.livenote.locale.LocaleManager
import com.jalvidor.livenote.premium.PremiumViewModel
import com.jalvidor.livenote.sync.SyncScheduler

open class LiveNoteApplication : Application() {
    companion object {
        /**
         * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
            private set
    }

    override fun attachBaseContext(base: Context) {
        LocaleManager.init(base)
        super.attachBaseContext(LocaleManager.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // 启动时加载 Premium 状态，并安排定期同步。
        PremiumViewModel.loadDataIfNeeded(appContext)
        SyncScheduler.schedulePeriodicSync(appContext)
    }

}
