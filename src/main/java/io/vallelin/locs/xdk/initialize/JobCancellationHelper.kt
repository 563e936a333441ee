/*
 * Runs a one-time purge when the JobScheduler backlog grows too large. It cancels WorkManager
 * work, wipes the work-scheduling preferences and cancels all JobScheduler jobs, then sets a flag
 * that makes later calls skip the purge.
 */
package io.vallelin.locs.xdk.initialize

import android.annotation.SuppressLint
import android.app.job.JobScheduler
import android.content.Context
import android.content.SharedPreferences
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.vallelin.common.storage.SharedPrefsHelper
import io.vallelin.xlog.XLog
import java.util.concurrent.TimeUnit

const val CANCELLATION_KEY = "xm.cancellation.key"

@SuppressLint("NewApi")
class JobCancellationHelper(
        val context: Context,
        val sharedPreferences: SharedPreferences =
                SharedPrefsHelper.provideCustomSharedPrefs(context)) {

    fun cancelAllWorkAndJobsIfNeeded(maxPendingJobs: Int  = 99): Boolean {
        try {
            val jobScheduler: JobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // With the default of 99, the purge starts at 100 or more pending jobs, and only if
            // the flag is unset.
            if (didNotAlreadyCancel() && jobScheduler.allPendingJobs.size > maxPendingJobs) {

                val workManager: WorkManager = WorkManager.getInstance()

                // Waits up to 30 seconds for the tagged work list; a timeout or error yields null.
                val workInfoList: List<WorkInfo>? =
                        try { workManager.getWorkInfosByTag(XDK_WORK_TAG).get(30, TimeUnit.SECONDS) } catch (exc: Throwable) { XLog.d(exc); null }

                // Cancels only XDK-tagged work if any exists; if none exists or the lookup failed,
                // all WorkManager work is cancelled.
                workInfoList?.apply {
                    if (this.isNotEmpty()) {
                        workManager.cancelAllWorkByTag(XDK_WORK_TAG)

                    } else {
                        workManager.cancelAllWork()
                    }

                } ?: run { workManager.cancelAllWork() }

                clearAllWorkScheduleSharedPrefs()

                jobScheduler.cancelAll()

                // The flag is written last, so a failure in an earlier step leaves it unset and a
                // later call retries.
                setAlreadyCancelled()

                return true

            }

        } catch (exc: Throwable) { XLog.w(exc) }

        return false

    }

    @SuppressLint("ApplySharedPref")
    fun clearAllWorkScheduleSharedPrefs() {
        SharedPrefsHelper
                .provideWorkSchedulingSharedPrefs(context)
                .edit().clear().commit()
    }

    fun setAlreadyCancelled(): Boolean {
        return sharedPreferences.edit()
                .putBoolean(CANCELLATION_KEY, true)
                .commit()
    }

    fun didAlreadyCancel() = sharedPreferences.getBoolean(CANCELLATION_KEY, false)

    fun didNotAlreadyCancel() = !didAlreadyCancel()

}
