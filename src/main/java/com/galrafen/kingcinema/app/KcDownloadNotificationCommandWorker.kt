/*
 * Turns pause, resume and cancel taps on the download notification into background work and
 * applies them in order. enqueueFromReceiver puts each command on a single unique WorkManager
 * chain, and it reports admission only after the enqueue completes. doWork checks the command
 * again and applies it to KcDurableDownloadLedger. For cancel it then removes the notification;
 * for the other commands it redraws the notification from the ledger's returned snapshot, and
 * resume also restarts the coordinator. If applying the command throws, the work is retried with a
 * linear 15-second backoff.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class KcDownloadNotificationCommandWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : Worker(appContext, parameters) {
    override fun doWork(): Result {
        // A missing key becomes an empty string. When create yields null, the work ends as
        // success, so a rejected command is never retried.
        val jobId = inputData.getString(jobIdKey).orEmpty()
        val command = inputData.getString(commandKey).orEmpty()
        val validated = KcDownloadNotificationCommand.create(jobId, command) ?: return Result.success()
        return try {
            // A null snapshot from the ledger also ends as success and leaves the notification
            // unchanged.
            val view = KcDurableDownloadLedger(applicationContext).applyNotificationCommand(
                validated.jobId,
                validated.command,
            ) ?: return Result.success()
            if (validated.command == "cancel") {
                // This is the same id that repaint posts under, so this call removes the download
                // notification.
                NotificationManagerCompat.from(applicationContext).cancel(KcDownloadNotificationActions.notificationId)
            } else {
                if (validated.command == "resume") {
                    // The coordinator is enqueued with zero delay before the repaint, so the
                    // transfer restarts alongside the notification update.
                    KcDurableDownloadBridge.enqueueCoordinatorWork(applicationContext, 0L)
                }
                repaint(applicationContext, view, validated.command)
            }
            Result.success()
        } catch (error: Exception) {
            Log.w(logTag, "Download command deferred", error)
            Result.retry()
        }
    }

    /**
     * Builds a one-entry notification from the ledger snapshot. A missing or non-numeric byte
     * field becomes 0, and speed is always 0. Paused is true for every command except resume.
     */
    private fun repaint(context: Context, snapshot: Map<String, Any?>, command: String) {
        val entry = KcDownloadNotificationEntry(
            id = snapshot["id"]?.toString().orEmpty(),
            title = snapshot["title"]?.toString().orEmpty(),
            subtitle = snapshot["subtitle"]?.toString().orEmpty(),
            quality = snapshot["quality"]?.toString().orEmpty(),
            server = snapshot["server"]?.toString().orEmpty(),
            downloadedBytes = (snapshot["downloadedBytes"] as? Number)?.toLong() ?: 0L,
            totalBytes = (snapshot["totalBytes"] as? Number)?.toLong() ?: 0L,
            speedBytesPerSecond = 0L,
            paused = command != "resume",
        )
        val visual = KcDownloadProgressNotification.render(listOf(entry))
        KcDownloadNotificationActions.ensureChannel(context)
        val builder = NotificationCompat.Builder(context, "kc_durable_downloads_v1")
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(visual.title)
            .setContentText(visual.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(visual.body))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setProgress(100, visual.percent, visual.indeterminate)
        // The button offers the opposite of the state just applied: after resume it offers pause,
        // and after any other command it offers resume.
        if (command == "resume") {
            builder.addAction(
                0,
                "إيقاف",
                KcDownloadNotificationActions.pauseIntent(context, entry.id),
            )
        } else {
            builder.addAction(
                0,
                "استكمال",
                KcDownloadNotificationActions.resumeIntent(context, entry.id),
            )
        }
        // The cancel action is added regardless of the command.
        builder.addAction(
            0,
            "إلغاء",
            KcDownloadNotificationActions.cancelIntent(context, entry.id),
        )
        // A SecurityException from notify is swallowed, so a failed repaint never makes an
        // already-applied command retry.
        try {
            NotificationManagerCompat.from(context).notify(KcDownloadNotificationActions.notificationId, builder.build())
        } catch (_: SecurityException) {
        }
    }

    companion object {
        /**
         * The same name serves as both the unique work name and the tag, so every command joins
         * one chain.
         */
        private const val chainName = "kc_download_notification_commands_v1"
        private const val jobIdKey = "job_id"
        private const val commandKey = "command"
        private const val logTag = "KC_DOWNLOAD_COMMAND"

        // Runs admission listeners on the thread that completes the future.
        private val direct = Executor { command -> command.run() }
        /**
         * A single daemon thread runs the enqueue blocks one at a time, and it does not keep the
         * process alive.
         */
        private val admission = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "kc-download-command-admission").apply {
                isDaemon = true
            }
        }
        /**
         * Backs the dispatcher's deadlines. The returned KcBroadcastDeadline cancels the scheduled
         * action without interrupting it if it is already running.
         */
        private val deadlines = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "kc-download-command-ack").apply { isDaemon = true }
        }
        private val dispatcher = KcBoundedBroadcastDispatch(
            executor = admission,
            scheduleDeadline = { delayMs, action ->
                val future = deadlines.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
                KcBroadcastDeadline { future.cancel(false) }
            },
            onFailure = { error -> Log.w(logTag, "Command admission failed", error) },
        )

        fun enqueueFromReceiver(context: Context, command: KcDownloadNotificationCommand, finish: () -> Unit) {
            val appContext = context.applicationContext
            dispatcher.dispatch(finish) { admitted ->
                val request = OneTimeWorkRequestBuilder<KcDownloadNotificationCommandWorker>()
                    .setInputData(
                        Data.Builder()
                            .putString(jobIdKey, command.jobId)
                            .putString(commandKey, command.command)
                            .build(),
                    )
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        15, TimeUnit.SECONDS,
                    )
                    .addTag(chainName)
                    .build()
                // APPEND_OR_REPLACE queues this command after any pending ones, so commands run in
                // tap order. If the existing chain failed or was cancelled, a fresh chain is
                // started instead.
                val result = WorkManager.getInstance(appContext)
                    .enqueueUniqueWork(chainName, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
                    .result
                // The listener runs on the completing thread. admitted() sits in finally, so
                // admission is always signalled, even when the enqueue failed.
                result.addListener(
                    {
                        try {
                            result.get()
                        } catch (error: Exception) {
                            Log.w(logTag, "Durable command admission failed", error)
                        } finally {
                            admitted()
                        }
                    },
                    direct,
                )
            }
        }
    }
}
