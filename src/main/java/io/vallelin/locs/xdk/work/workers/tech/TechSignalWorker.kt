/*
 * WorkManager runs doWork on a background thread. Each run opens its own database through a new
 * helper and closes it in finally, even when sending throws. Result.retry asks WorkManager to run
 * the work again after its backoff.
 */
package io.vallelin.locs.xdk.work.workers.tech

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * [TechSignalWorker] class, the SDK's hourly work: sends the stored signals, and runs again soon
 * when they could not go.
 */
class TechSignalWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val helper = TechSignalWorkerHelper(applicationContext)
        try {
            return if (helper.sendSignals()) Result.success() else Result.retry()
        } finally {
            helper.db.close()
        }
    }
}
