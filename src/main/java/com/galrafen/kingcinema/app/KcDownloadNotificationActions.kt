/*
 * Holds the notification channel settings, the intent action names and the extra key that
 * KcDownloadNotificationActionReceiver matches against. It also builds the PendingIntents behind
 * the pause, resume and cancel buttons. All three intents target that receiver explicitly and
 * carry the job id as an extra.
 */
package com.galrafen.kingcinema.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object KcDownloadNotificationActions {
  const val channelId = "kc_durable_downloads_v1"
  const val channelName = "استكمال التنزيلات"
  const val notificationId = 81_221
  const val extraJobId = "kc_notify_job_id"
  const val actionPause = "com.galrafen.kingcinema.app.action.DOWNLOAD_NOTIFY_PAUSE"
  const val actionResume = "com.galrafen.kingcinema.app.action.DOWNLOAD_NOTIFY_RESUME"
  const val actionCancel = "com.galrafen.kingcinema.app.action.DOWNLOAD_NOTIFY_CANCEL"

  /**
   * Below API 26 channels do not exist, so this returns early. The channel uses low importance,
   * shows no badge, never vibrates and is public on the lock screen.
   */
  fun ensureChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager: NotificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        ?: return
    val channel: NotificationChannel =
      NotificationChannel(
          channelId,
          channelName,
          NotificationManager.IMPORTANCE_LOW,
        )
        .apply {
          setShowBadge(false)
          lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
          enableVibration(false)
        }
    manager.createNotificationChannel(channel)
  }

  fun pauseIntent(context: Context, jobId: String): PendingIntent =
    broadcast(context, actionPause, jobId, 0)

  fun resumeIntent(context: Context, jobId: String): PendingIntent =
    broadcast(context, actionResume, jobId, 1)

  fun cancelIntent(context: Context, jobId: String): PendingIntent =
    broadcast(context, actionCancel, jobId, 2)

  private fun broadcast(
    context: Context,
    action: String,
    jobId: String,
    bucket: Int,
  ): PendingIntent {
    val intent: Intent =
      Intent(context, KcDownloadNotificationActionReceiver::class.java).apply {
        this.action = action
        putExtra(extraJobId, jobId)
      }
    // The request code keeps the three buttons of one job apart, because PendingIntents with equal
    // request codes and matching intents replace each other. A hash of 7 gives 70, 71 and 72.
    // FLAG_UPDATE_CURRENT refreshes the extra on an existing match, and FLAG_IMMUTABLE stops
    // receivers of the PendingIntent from changing it.
    return PendingIntent.getBroadcast(
      context,
      jobId.hashCode() * 10 + bucket,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
