/*
 * Runs the receipt flush as a platform job: onStartJob gives a fresh stop flag and a batch flush
 * to the shared network executor, and when the flush ends the main thread finishes the job and
 * schedules the next run, unless onStopJob set that flag first.
 */
package com.galrafen.kingcinema.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

class KcNotificationReceiptJobService : JobService() {
    private var stopped = AtomicBoolean(false)

    override fun onStartJob(params: JobParameters): Boolean {
        // A new flag for each run means a stop from an earlier run cannot suppress this run's
        // finish.
        stopped = AtomicBoolean(false)
        val ownedStopped = stopped
        KcNotificationReceipts.networkExecutor.execute {
            try {
                KcNotificationReceipts.flushBatch(applicationContext, ownedStopped)
            } finally {
                Handler(Looper.getMainLooper()).post {
                    // Finish and reschedule only if the system has not stopped this run.
                    if (!ownedStopped.get()) {
                        jobFinished(params, false)
                        KcNotificationReceipts.scheduleAsync(applicationContext, true)
                    }
                }
            }
        }
        // Returning true keeps the job running until jobFinished is called from the posted block.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped.set(true)
        // Returning true asks the system to reschedule the stopped run.
        return true
    }
}
