/*
 * Exposes the durable download ledger to Flutter over a method channel whose calls run on a
 * background task queue. Each method name maps to one ledger operation, and that operation's
 * result is returned to Dart. A registration the ledger accepts or queues also schedules the
 * coordinator worker through WorkManager, and foregroundProgress drives the notification of
 * KcDownloadForegroundService. Exceptions from any handler become a Flutter error with the code
 * durable_download_bridge instead of escaping. dispose only detaches the handler.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.TimeUnit

/** Flutter bridge for the durable direct-download ledger and foreground UI. */
internal class KcDurableDownloadBridge(
    context: Context,
    messenger: BinaryMessenger,
) {
    /**
     * The application context is used so that the ledger, worker scheduling and foreground service
     * never hold on to the context passed in.
     */
    private val appContext = context.applicationContext
    private val ledger = KcDurableDownloadLedger(appContext)
    /**
     * The background task queue keeps ledger calls off the platform main thread.
     */
    private val channel = MethodChannel(
        messenger,
        channelName,
        StandardMethodCodec.INSTANCE,
        messenger.makeBackgroundTaskQueue(),
    )

    /**
     * The handler is attached at construction, so calls are served as soon as the bridge exists
     * and until dispose is called.
     */
    init {
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "register" -> {
                    // Arguments that are not a map become an empty map, and missing fields become
                    // empty strings, so checking their values is left to the ledger.
                    val request = call.arguments as? Map<String, Any?> ?: emptyMap()
                    val response = ledger.register(
                        generation = request["generation"]?.toString().orEmpty(),
                        partPath = request["partPath"]?.toString().orEmpty(),
                        itemMap = request["item"] as? Map<String, Any?> ?: emptyMap<String, Any?>(),
                    )
                    // The worker is scheduled only when the ledger answers with accepted or queued
                    // set to Boolean true; any other response is returned without scheduling.
                    if (response["accepted"] == true || response["queued"] == true) {
                        enqueueCoordinator()
                    }
                    result.success(response)
                }
                "transition" -> result.success(
                    ledger.transition(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>()),
                )
                "beginFlutterTerminal" -> result.success(
                    ledger.beginFlutterTerminal(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>()),
                )
                "finishFlutterTerminal" -> result.success(
                    ledger.finishFlutterTerminal(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>()),
                )
                "abortFlutterTerminal" -> result.success(
                    ledger.abortFlutterTerminal(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>()),
                )
                "heartbeat" -> result.success(
                    ledger.heartbeat(call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>()),
                )
                "snapshots" -> result.success(ledger.snapshots())
                "clearCommand" -> result.success(
                    ledger.clearNotificationCommand(
                        (call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>())["id"]?.toString().orEmpty(),
                    ),
                )
                "foregroundProgress" -> {
                    // Any Number type is accepted and truncated to Int; a missing value counts as
                    // 0.
                    val activeCount = call.argument<Number>("activeCount")
                        ?.toInt() ?: 0
                    val overall = call.argument<Number>("percent")
                        ?.toInt() ?: 0
                    // Percent is capped at 99 so the bar never shows completion, and 0 shows an
                    // indeterminate bar; for example, 150 becomes 99, while -5 becomes 0 and
                    // indeterminate.
                    val percent = overall.coerceIn(0, 99)
                    // With no active downloads a null notification is passed to the service in
                    // place of a view.
                    val notification = if (activeCount > 0) {
                        KcDownloadNotificationView(
                            title = call.argument<String>("title")
                                ?.ifBlank { null }
                                ?: "تنزيلات كينج سينما",
                            body = call.argument<String>("body").orEmpty(),
                            percent = percent,
                            indeterminate = percent == 0,
                        )
                    } else {
                        null
                    }
                    // result::success is passed as a callback, so the reply to Dart is sent by the
                    // service update instead of from this handler.
                    KcDownloadForegroundService.update(
                        appContext,
                        notification,
                        call.argument<Boolean>("keepCpuAwake") == true,
                        result::success,
                    )
                }
                else -> result.notImplemented()
            }
        } catch (error: Throwable) {
            // When the exception has no message, the class simple name is sent so the Dart side
            // still gets a non-null description.
            result.error(
                "durable_download_bridge",
                error.message ?: error::class.java.simpleName,
                null,
            )
        }
    }

    private fun enqueueCoordinator() {
        enqueueCoordinatorWork(appContext)
    }

    /**
     * Only the handler is removed; work that is already enqueued and the ledger's stored state are
     * left as they are.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val channelName = "kingcinema/durable_downloads"
        /**
         * Every call schedules under this one unique name, so coordinator requests form a single
         * chain instead of running in parallel.
         */
        private const val uniqueWorkName = "kc_durable_direct_downloads_v1"
        private const val workTag = "kc_durable_direct_download"

        /**
         * The default delay is 30 seconds, and a negative delay is coerced to 0.
         */
        fun enqueueCoordinatorWork(
            context: Context,
            initialDelaySeconds: Long = 30,
        ) {
            // The work runs only while a network is connected, and retries back off linearly from
            // 15 seconds.
            val request = OneTimeWorkRequestBuilder<KcDurableDownloadWorker>()
                .setInitialDelay(
                    initialDelaySeconds.coerceAtLeast(0),
                    TimeUnit.SECONDS,
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    15,
                    TimeUnit.SECONDS,
                )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .addTag(workTag)
                .build()
            // APPEND_OR_REPLACE queues the new request after pending work with the same name, and
            // it starts a fresh chain if that work failed or was cancelled.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(
                    uniqueWorkName,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    request,
                )
        }
    }
}
