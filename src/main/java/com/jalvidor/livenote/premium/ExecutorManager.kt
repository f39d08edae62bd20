/*
 * Runs background tasks on one shared bounded pool and posts tasks to the main thread through a
 * single Handler.
 */
package com.jalvidor.livenote.premium

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ExecutorManager {
    private const val TAG = "NIRVANA_EXECUTOR"
    /**
     * The pool has one thread per processor and room for 10 queued tasks; on 8 cores, for example,
     * the 19th concurrent task runs on the calling thread under CallerRunsPolicy.
     */
    private var threadExecutor: ThreadPoolExecutor = ThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 5L,
        TimeUnit.SECONDS, ArrayBlockingQueue(10), ThreadPoolExecutor.CallerRunsPolicy()
    ).apply {
        // Idle threads, core ones included, stop after 5 seconds.
        allowCoreThreadTimeOut(true)
    }
    private var mMainHandler = Handler(Looper.getMainLooper())


    fun submit(runnable: Runnable): Future<*> {
        return threadExecutor.submit(runnable)
    }


    fun postMain(runnable: Runnable) {
        mMainHandler.post(runnable)
    }

    fun removeFromMain(runnable: Runnable) {
        mMainHandler.removeCallbacks(runnable)
    }
}
