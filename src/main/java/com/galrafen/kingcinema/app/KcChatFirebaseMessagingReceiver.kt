/*
 * Receives Firebase broadcasts and does the work off the calling thread, through goAsync and a
 * bounded dispatcher. Bound chat messages that arrive while the app is not in the foreground are
 * shown natively by KcChatNotifications. All other messages are posted to the main thread and
 * passed to the Flutter receiver. The companion owns a single worker, a daemon deadline scheduler
 * and a main-thread handler, all shared by every broadcast.
 */
package com.galrafen.kingcinema.app

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingReceiver
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class KcChatFirebaseMessagingReceiver : FlutterFirebaseMessagingReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The broadcast stays open until pendingResult.finish runs, so every path below must call
        // finish.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        dispatcher.dispatch(
            pendingResult::finish,
            { finish ->
                val data = boundChatData(intent)
                if (data == null || isAppForeground(appContext)) {
                    // If the main looper will not accept the post, finish right away so the
                    // broadcast is not left open.
                    if (!main.post { receiveWithFinish(intent, appContext, finish) }) finish()
                } else {
                    // Bound chat messages arriving in the background are shown natively
                    // instead of being handed to Flutter.
                    KcChatNotifications.showFromFirebase(appContext, data)
                    finish()
                }
            },
        )
    }

    /**
     * Runs on the main thread. A RuntimeException from the Flutter handoff is logged by its class
     * name only, and finally always releases the broadcast.
     */
    private fun receiveWithFinish(intent: Intent, context: Context, finish: () -> Unit) {
        try {
            super.onReceive(context, intent)
        } catch (error: RuntimeException) {
            Log.w("KcChatPush", "Firebase handoff failed: ${error.javaClass.simpleName}")
        } finally {
            finish()
        }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        /**
         * One worker with a queue of 64 tasks. allowCoreThreadTimeOut lets the thread end after 20
         * seconds idle.
         */
        private val executor = ThreadPoolExecutor(
            1,
            1,
            20,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(64),
        ).apply { allowCoreThreadTimeOut(true) }
        /**
         * A daemon thread, so a pending deadline never keeps the process alive. Cancelled
         * deadlines are removed from the queue.
         */
        private val deadlines = ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { runnable ->
                Thread(runnable, "kc-chat-push-deadline").apply { isDaemon = true }
            },
        ).apply { setRemoveOnCancelPolicy(true) }
        /**
         * Given a delay, schedules finish on the deadline thread and returns a KcBroadcastDeadline
         * that cancels it without interrupting.
         */
        private val dispatcher = KcBoundedBroadcastDispatch(
            executor,
            { delayMillis: Long, finish: () -> Unit ->
                val future = deadlines.schedule(Runnable { finish() }, delayMillis, TimeUnit.MILLISECONDS)
                KcBroadcastDeadline { future.cancel(false) }
            },
        )

        /**
         * Counts as foreground only when the screen is not locked and the process importance is
         * IMPORTANCE_FOREGROUND. A missing KeyguardManager is treated as unlocked.
         */
        private fun isAppForeground(context: Context): Boolean {
            val keyguardManager = context.getSystemService(KeyguardManager::class.java)
            val processInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(processInfo)
            return keyguardManager?.isKeyguardLocked != true && processInfo.importance ==
                ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

        /**
         * Needs a kc_chat_recipient key and a pass from KcChatPush.isBoundChat. Null extras become
         * empty strings. KcCampaignMessagingService uses it too.
         */
        fun boundChatData(intent: Intent): Map<String, String>? {
            val bundle = intent.extras
            if (bundle?.containsKey("kc_chat_recipient") != true) return null
            val data = bundle.keySet().associateWith { bundle.get(it)?.toString().orEmpty() }
            return if (KcChatPush.isBoundChat(data)) data else null
        }
    }
}
