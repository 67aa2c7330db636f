/*
 * Removes the app's own campaign notifications from the status bar on one background thread, and
 * keeps a periodic job only while later pruning may be needed. scheduleAndRun and the job service
 * both go through runOnWorker, which runs pruneBlocking and then always calls its callback.
 * pruneBlocking keeps owned notifications and sorts them newest first. It then cancels the expired
 * ones and all past the newest twenty, and tells the job service whether to stay scheduled.
 */
package com.galrafen.kingcinema.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean

object KcNotificationRetention {
    const val MAX_AGE_MILLIS: Long = 24L * 60L * 60L * 1000L
    const val MAX_VISIBLE_CAMPAIGNS: Int = 20
    const val CAMPAIGN_TAG_PREFIX: String = "kc_campaign_"

    /**
     * Matches tags such as kc_campaign_7 or kc_campaign_42; a zero, a leading zero or an empty
     * suffix fails, so kc_campaign_0 and kc_campaign_07 are not owned.
     */
    private val campaignTag: Regex = Regex("^$CAMPAIGN_TAG_PREFIX[1-9][0-9]*$")

    /**
     * One thread runs every pass in submission order, so two prunes never overlap; as a daemon it
     * does not keep the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(ThreadFactory { task ->
        Thread(task, "kc-notification-retention").apply { isDaemon = true }
    })

    private val running = AtomicBoolean(false)

    /**
     * Owned means the tag matches, it is neither ongoing nor a foreground service, and on O and
     * later its lowercased channel id contains none of the listed words, so "Player_Updates" is
     * excluded.
     */
    internal fun isOwnedCampaignNotification(sbn: StatusBarNotification): Boolean {
        val notificationTag = sbn.tag ?: return false
        val notification = sbn.notification ?: return false
        if (!campaignTag.matches(notificationTag)) {
            return false
        }
        if (sbn.isOngoing) {
            return false
        }
        val flags = notification.flags
        if ((flags and Notification.FLAG_ONGOING_EVENT) != 0 ||
            (flags and Notification.FLAG_FOREGROUND_SERVICE) != 0) {
            return false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = notification.channelId.orEmpty().lowercase()
            val foregroundOrLiveChannel =
                channelId.contains("download") ||
                    channelId.contains("playback") ||
                    channelId.contains("player") ||
                    channelId.contains("media_session") ||
                    channelId.contains("audio_service") ||
                    channelId.contains("foreground_service")
            if (foregroundOrLiveChannel) return false
        }
        return true
    }

    fun scheduleAndRun(context: Context) {
        // A second call while a pass is queued or running returns at once; the completion callback
        // clears the flag.
        if (!running.compareAndSet(false, true)) return
        runOnWorker(context) {
            running.set(false)
        }
    }

    fun runOnWorker(context: Context, finished: () -> Unit) {
        val appContext = context.applicationContext
        executor.execute {
            // Completion is always reported, also when pruning fails.
            try {
                pruneBlocking(appContext, System.currentTimeMillis())
            } catch (e: Throwable) {
            }
            finished()
        }
    }

    private fun pruneBlocking(context: Context, now: Long) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
        // Without access to the active notifications nothing is pruned.
        val active = try {
            manager.activeNotifications?.toList().orEmpty()
        } catch (e: Throwable) {
            return
        }
        // Ties on post time fall back to tag, then id, both descending, so each index is a stable
        // recency rank.
        val owned = active
            .filter(::isOwnedCampaignNotification)
            .sortedWith(
                compareByDescending<StatusBarNotification> { it.postTime }
                    .thenByDescending { it.tag.orEmpty() }
                    .thenByDescending { it.id },
            )
        val oldestAllowed = now - MAX_AGE_MILLIS
        // Keyed by tag and id so each notification is cancelled once.
        val expired = LinkedHashMap<String, StatusBarNotification>()
        var needScheduledRecheck = false

        // Expired items still use up an index: with 25 owned and index 3 expired, indexes 20 to 24
        // are also cancelled, leaving 19.
        owned.forEachIndexed { index, item ->
            val expiry = item.notification.extras.getLong("kc_expiry_millis", 0L)
            // A missing or zero extra means no expiry; expiry 1000 with now 1000 already counts as
            // expired.
            val externallyExpired = expiry > 0L && now >= expiry
            val olderThanDefaultRetention =
                item.postTime > 0L && item.postTime <= oldestAllowed
            if (externallyExpired || olderThanDefaultRetention) {
                expired["${item.tag}\u0000${item.id}"] = item
                return@forEachIndexed
            }

            // A kept notification with no platform timeout, or any kept one before O, can only be
            // removed by a later pass, so the periodic job stays on.
            if (index < MAX_VISIBLE_CAMPAIGNS) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    item.notification.timeoutAfter <= 0L) {
                    needScheduledRecheck = true
                }
            } else {
                expired["${item.tag}\u0000${item.id}"] = item
            }
        }

        expired.values.forEach { item ->
            runCatching { manager.cancel(item.tag, item.id) }
                .onFailure {
                    // If the platform could not cancel an owned notification now, keep
                    // the retention job enabled and try again in a bounded interval.
                    needScheduledRecheck = true
                }
        }
        KcNotificationRetentionJobService.updateSchedule(context, needScheduledRecheck)
    }
}
