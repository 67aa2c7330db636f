/*
 * Data-sync foreground service that shows the Flutter side's download progress, sent through
 * KcDurableDownloadBridge's foregroundProgress. A view starts or refreshes the service's ongoing
 * notification and a partial wake lock is held while asked for; no view stops the service and
 * releases the lock. The reply is called once for every update.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class KcDownloadForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives after update(null) still goes foreground first, as a service
        // started with startForegroundService must, then removes its notification and stops.
        val pending = current
        val notification = pending ?: build(this, KcDownloadProgressNotification.render(emptyList()))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                KcDownloadNotificationActions.notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(KcDownloadNotificationActions.notificationId, notification)
        }
        if (pending == null) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        @Volatile private var current: Notification? = null
        private var wakeLock: PowerManager.WakeLock? = null

        fun update(
            context: Context,
            view: KcDownloadNotificationView?,
            keepCpuAwake: Boolean,
            reply: (Any?) -> Unit,
        ) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, KcDownloadForegroundService::class.java)
            val shown = try {
                if (view == null) {
                    current = null
                    appContext.stopService(intent)
                } else {
                    current = build(appContext, view)
                    ContextCompat.startForegroundService(appContext, intent)
                }
                holdWakeLock(appContext, view != null && keepCpuAwake)
                view != null
            } catch (e: RuntimeException) {
                // Android 12+ refuses a foreground start from the background.
                Log.w("KC_DOWNLOAD_FGS", "foreground update failed", e)
                false
            }
            reply(shown)
        }

        private fun build(context: Context, view: KcDownloadNotificationView): Notification {
            KcDownloadNotificationActions.ensureChannel(context)
            return KcDownloadProgressNotification.ongoingBuilder(
                context,
                KcDownloadNotificationActions.channelId,
                view,
                KcDownloadNotificationActions.notificationId,
            ).build()
        }

        @Synchronized
        private fun holdWakeLock(context: Context, hold: Boolean) {
            if (hold && wakeLock == null) {
                val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kingcinema:downloads")
                    .apply { acquire() }
            } else if (!hold) {
                wakeLock?.takeIf { it.isHeld }?.release()
                wakeLock = null
            }
        }
    }
}
