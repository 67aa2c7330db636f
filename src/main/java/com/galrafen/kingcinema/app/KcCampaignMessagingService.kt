/*
 * Decides what happens to each incoming push intent before the Flutter Firebase service handles
 * it. Bound chat messages are skipped here, and campaign messages past their expiry are dropped
 * before any receipt is recorded or anything is shown. For a live campaign it records a receipt
 * and lets super display the notification. It then reposts each active notification with the same
 * tag, adding an expiry extra and a timeout, and runs KcNotificationRetention.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

class KcCampaignMessagingService : FlutterFirebaseMessagingService() {
    override fun handleIntent(intent: Intent) {
        // Returns without calling super, so bound chat data never reaches Flutter through this
        // service.
        if (KcChatFirebaseMessagingReceiver.boundChatData(intent) != null) return
        val bundle = intent.extras
        val notificationTag = bundle?.getString("gcm.n.tag") ?: bundle?.getString("notification_tag")
        // Matches only a positive number with no leading zero: kc_campaign_12 matches, but
        // kc_campaign_0 and kc_campaign_012 do not.
        val isCampaignNotification = notificationTag?.matches(Regex("^kc_campaign_[1-9][0-9]*$")) == true
        val now = System.currentTimeMillis()
        // A send time that is missing, not numeric or out of range falls back to now, so the
        // one-day window then starts at arrival.
        val sentAt = bundle
            ?.get("google.sent_time")
            ?.toString()
            ?.toLongOrNull()
            ?.takeIf { it in 1L until 253_402_214_400_000L }
            ?: now
        // Read as seconds and multiplied by 1000 to give milliseconds, so it can be compared with
        // sentAt.
        val declaredExpiry = bundle
            ?.get("notification_display_expires_at")
            ?.toString()
            ?.toLongOrNull()
            ?.takeIf { it in 1L until 253_402_300_800L }
            ?.times(1000)
        // Campaign notifications are shown for at most one day after sending.
        val expiresAt = if (isCampaignNotification) {
            // The earlier limit wins. With sentAt 1_000_000 and no declared expiry, the result is
            // 87_400_000. A declared value of 50_000_000 would replace it.
            minOf(sentAt + KcNotificationRetention.MAX_AGE_MILLIS, declaredExpiry ?: Long.MAX_VALUE)
        } else {
            null
        }
        // Expiry is only ever set for campaigns, so this drops expired campaigns and nothing else.
        if (expiresAt != null && expiresAt <= now) return
        if (isCampaignNotification && bundle != null) {
            val identifiers = bundle.keySet()
                .mapNotNull { key -> bundle.get(key)?.toString()?.let { key to it } }
                .toMap()
            KcNotificationReceipts.received(applicationContext, identifiers)
        }
        super.handleIntent(intent)
        // Non-campaign notifications are left exactly as super posted them.
        if (expiresAt == null || notificationTag == null) return
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Only same-tag notifications that are neither ongoing nor foreground-service
            // notifications are rewritten.
            manager.activeNotifications.forEach { active ->
                if (active.tag != notificationTag || active.isOngoing ||
                    active.notification.flags and Notification.FLAG_FOREGROUND_SERVICE != 0
                ) return@forEach
                val builder = Notification.Builder.recoverBuilder(this, active.notification)
                    .setOnlyAlertOnce(true)
                val extras = Bundle(active.notification.extras).apply {
                    putLong("kc_expiry_millis", expiresAt)
                }
                builder.setExtras(extras)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Clamped to at least 1 ms, so an expiry that passes during this loop still
                    // gives a positive timeout.
                    builder.setTimeoutAfter(maxOf(1L, expiresAt - System.currentTimeMillis()))
                }
                // Reposting with the same tag and id replaces the original, and setOnlyAlertOnce
                // keeps it from alerting again.
                manager.notify(notificationTag, active.id, builder.build())
            }
            KcNotificationRetention.scheduleAndRun(applicationContext)
        } catch (_: Exception) {
        }
    }
}
