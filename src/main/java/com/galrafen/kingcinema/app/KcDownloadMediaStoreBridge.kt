/*
 * Exposes download media-store operations to Flutter over a method channel. Each call's argument
 * map is parsed on the platform thread, and the matching KcDownloadMediaStore or
 * KcDownloadedMediaInspector call runs on a background executor. Most operations share one
 * single-thread executor, so they run one at a time in arrival order. playbackLocation has its own
 * one-worker pool, so it never waits behind a slow publish or scan. Each outcome is reported back
 * through the call's Result, and dispose stops new calls and shuts both executors down.
 */
package com.galrafen.kingcinema.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Must be disposed when the engine detaches; until then the channel handler and both executor
 * threads stay alive.
 */
class KcDownloadMediaStoreBridge(context: Context, messenger: BinaryMessenger) {
    /**
     * The application context is kept instead of the given one, so a passed Activity is not held
     * by background jobs.
     */
    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, channelName)
    private val executor = Executors.newSingleThreadExecutor()

    // One worker with a single-slot queue; further playback tasks are rejected while it is full.
    private val playbackExecutor =
        ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(1),
        )
    private val mainHandler = Handler(Looper.getMainLooper())
    private val background = backgroundWork(executor)
    private val playbackBackground = backgroundWork(playbackExecutor)

    /**
     * Written in dispose and read through the active check handed to KcBackgroundWork, possibly
     * from other threads, hence volatile.
     */
    @Volatile
    private var disposed = false

    init {
        channel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    /**
     * Pairs an executor with a main-looper poster and an active check that turns false once
     * dispose has run; both workers share the same poster and flag.
     */
    private fun backgroundWork(executor: Executor): KcBackgroundWork = KcBackgroundWork(
        { runnable -> executor.execute(runnable) },
        { runnable -> mainHandler.post(runnable) },
        { !disposed },
    )

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null or non-map payload becomes an empty map, so every key below falls back to its
        // default: an empty string, 0 bytes, or the content-type audio rule.
        val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        when (call.method) {
            "publish" -> {
                val filePath = args["filePath"]?.toString() ?: ""
                val downloadId = args["downloadId"]?.toString() ?: ""
                val contentType = args["contentType"]?.toString() ?: ""
                // An explicit Boolean wins; when it is absent or of another type, the need for
                // audio is derived from contentType.
                val requiresAudio = args["requiresAudio"] as? Boolean
                    ?: KcDownloadedMediaInspector.contentTypeRequiresAudio(contentType)
                val destinationTreeUri = args["destinationTreeUri"]?.toString() ?: ""
                submit("publish", result) {
                    KcDownloadMediaStore.publish(
                        appContext,
                        filePath,
                        downloadId,
                        contentType,
                        requiresAudio,
                        destinationTreeUri,
                    )
                }
            }
            "open" -> {
                val location = args["location"]?.toString() ?: ""
                val publicPath = args["publicPath"]?.toString() ?: ""
                submit("open", result) {
                    KcDownloadMediaStore.open(appContext, location, publicPath)
                }
            }
            "share" -> {
                val location = args["location"]?.toString() ?: ""
                val publicPath = args["publicPath"]?.toString() ?: ""
                val title = args["title"]?.toString() ?: ""
                val mimeType = args["mimeType"]?.toString() ?: ""
                submit("share", result) {
                    KcDownloadMediaStore.share(appContext, location, publicPath, title, mimeType)
                }
            }
            "exists" -> {
                val location = args["location"]?.toString() ?: ""
                val publicPath = args["publicPath"]?.toString() ?: ""
                // Any Number is accepted and widened, so Integer or Long both work; a missing
                // value gives 0.
                val expectedBytes = (args["expectedBytes"] as? Number)?.toLong() ?: 0L
                submit("exists", result) {
                    KcDownloadMediaStore.exists(appContext, location, publicPath, expectedBytes)
                }
            }
            "playbackLocation" -> {
                val filePath = args["filePath"]?.toString() ?: ""
                val location = args["location"]?.toString() ?: ""
                val publicPath = args["publicPath"]?.toString() ?: ""
                val expectedBytes = (args["expectedBytes"] as? Number)?.toLong() ?: 0L
                // Routed to the dedicated playback pool so it does not wait behind jobs on the
                // shared executor.
                submit("playbackLocation", result, playbackBackground) {
                    KcDownloadMediaStore.playbackLocation(
                        appContext,
                        filePath,
                        location,
                        publicPath,
                        expectedBytes,
                    )
                }
            }
            "discoverPublished" -> {
                submit("discoverPublished", result) {
                    KcDownloadMediaStore.discoverPublished(appContext)
                }
            }
            "lookup" -> {
                val filePath = args["filePath"]?.toString() ?: ""
                submit("lookup", result) { KcDownloadMediaStore.lookup(appContext, filePath) }
            }
            "remove" -> {
                val filePath = args["filePath"]?.toString() ?: ""
                val location = args["location"]?.toString() ?: ""
                val publicPath = args["publicPath"]?.toString() ?: ""
                submit("remove", result) {
                    KcDownloadMediaStore.remove(appContext, filePath, location, publicPath)
                }
            }
            "requiresLegacyWritePermission" ->
                result.success(KcDownloadMediaStore.requiresLegacyWritePermission())
            "inspect" -> {
                val filePath = args["filePath"]?.toString() ?: ""
                val contentType = args["contentType"]?.toString() ?: ""
                val requiresAudio = args["requiresAudio"] as? Boolean
                    ?: KcDownloadedMediaInspector.contentTypeRequiresAudio(contentType)
                // Failures here are reported as inspection_runtime_error, because this label
                // differs from the method name.
                submit("inspection", result) {
                    KcDownloadedMediaInspector.inspect(
                        File(filePath),
                        requiresAudio,
                    ).toMap()
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Hands work to the chosen worker and turns the completion callback's Result into the channel
     * reply; a null value is sent to Dart as null.
     */
    private fun <T> submit(
        operation: String,
        result: MethodChannel.Result,
        worker: KcBackgroundWork = background,
        work: () -> T?,
    ) {
        worker.submit(work) { executionResult: Result<T?> ->
            executionResult.fold(
                onSuccess = { value -> result.success(value) },
                onFailure = { result.error("${operation}_runtime_error", null, null) },
            )
        }
    }

    /**
     * Clearing the handler stops new calls; shutdown lets queued shared jobs finish, while
     * shutdownNow drops the waiting playback job and interrupts the running one.
     */
    fun dispose() {
        // Set first, so the active check reports false before the executors stop.
        disposed = true
        channel.setMethodCallHandler(null)
        executor.shutdown()
        playbackExecutor.shutdownNow()
    }

    companion object {
        private const val channelName = "kingcinema/download_media_store"
    }
}
