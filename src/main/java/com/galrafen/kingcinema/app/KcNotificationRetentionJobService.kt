/*
 * Runs a prune pass as a periodic JobScheduler job and switches that job on or off as each pass
 * reports. onStartJob hands the work to runOnWorker and returns true. The job is then finished on
 * the main thread only if the same params are still active, so a stopped or destroyed job is never
 * finished.
 */
package com.galrafen.kingcinema.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper

class KcNotificationRetentionJobService : JobService() {
    private val main = Handler(Looper.getMainLooper())
    private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        active = params
        KcNotificationRetention.runOnWorker(applicationContext) {
            main.post {
                if (active === params) {
                    active = null
                    jobFinished(params, false)
                }
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        active = null
        // False asks the scheduler not to retry this run; the periodic schedule itself remains.
        return false
    }

    override fun onDestroy() {
        active = null
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 1262686584
        private const val PERIOD_MILLIS = 15L * 60L * 1000L

        fun updateSchedule(context: Context, needed: Boolean) {
            // Scheduler errors are swallowed, leaving the schedule as it was.
            runCatching {
                val scheduler =
                    context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                        ?: return
                val existing = scheduler.getPendingJob(JOB_ID)
                if (!needed) {
                    if (existing != null) scheduler.cancel(JOB_ID)
                    return
                }
                // A pending job with the same interval is kept, so each pass does not reset its
                // timing.
                if (existing != null && existing.intervalMillis == PERIOD_MILLIS) return

                val info =
                    JobInfo.Builder(
                        JOB_ID,
                        ComponentName(context, KcNotificationRetentionJobService::class.java),
                    )
                        .setPeriodic(PERIOD_MILLIS)
                        .setPersisted(false)
                        .build()
                scheduler.schedule(info)
            }
        }
    }
}
