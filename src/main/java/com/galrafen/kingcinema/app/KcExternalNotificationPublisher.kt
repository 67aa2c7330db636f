/*
 * Validates a loosely typed argument map and asks KcNotificationTapRoutePolicy where its data
 * would route. Only when the data routes to the external destination does it post a high-priority
 * notification, whose tap opens KcNotificationClickRouterActivity with the data as string extras.
 * Every validation failure, non-external route or posting error returns false instead of throwing.
 */
package com.galrafen.kingcinema.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Publishes size-bounded notifications whose taps route to an external destination. */
internal object KcExternalNotificationPublisher {
    /**
     * Limits for the tap data: entry count, key and value lengths, and the combined length of all
     * keys and values.
     */
    private const val maxEntries = 64
    private const val maxKeyChars = 128
    private const val maxValueChars = 4_096
    private const val maxTotalChars = 32_768

    fun show(context: Context, arguments: Any?): Boolean {
        val values = arguments as? Map<*, *> ?: return false
        // The id doubles as the PendingIntent request code, so reusing an id replaces both the
        // earlier notification and its tap extras.
        val id = (values["id"] as? Number)?.toInt() ?: return false
        if (id < 0) return false
        // Text is trimmed and must be non-empty and within the limit; text that is too long is
        // rejected, not truncated.
        val title = boundedText(values["title"], 160) ?: return false
        val body = boundedText(values["body"], 1_200) ?: return false
        val channelId = boundedText(values["channelId"], 128) ?: return false
        val timeoutMillis = (values["timeoutMillis"] as? Number)?.toLong()
        // A missing timeout becomes 0 in setTimeoutAfter, meaning no timeout, while an explicit
        // zero or negative value is rejected.
        if (timeoutMillis != null && timeoutMillis <= 0L) return false
        val data = values["data"] as? Map<*, *> ?: return false
        val bounded = boundedData(data) ?: return false
        // The policy sees the same action string and bounded data that the tap intent will carry.
        val route = KcNotificationTapRoutePolicy.decide(
            action = "FLUTTER_NOTIFICATION_CLICK",
            data = bounded,
            nowEpochSeconds = System.currentTimeMillis() / 1_000L,
        )
        if (route.destination != KcNotificationTapDestination.EXTERNAL) return false

        val launchIntent = Intent(context, KcNotificationClickRouterActivity::class.java).apply {
            action = "FLUTTER_NOTIFICATION_CLICK"
            for ((key, value) in bounded) putExtra(key, value)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setTimeoutAfter(timeoutMillis ?: 0L)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        return try {
            NotificationManagerCompat.from(context).notify(null, id, notification)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Any non-null value is converted with toString, so numbers are accepted, while null becomes
     * empty and fails.
     */
    private fun boundedText(value: Any?, maxChars: Int): String? =
        value?.toString()?.trim().orEmpty().takeIf {
            it.isNotEmpty() && it.length <= maxChars
        }

    /**
     * Returns null if the map is empty or has more than 64 entries, if any key is blank or too
     * long, or if any value is too long. It also returns null when keys and values together exceed
     * 32,768 characters; for example, ten entries with 100-character keys and 4,000-character
     * values total 41,000 and are rejected.
     */
    private fun boundedData(source: Map<*, *>): Map<String, String>? {
        if (source.isEmpty() || source.size > maxEntries) return null
        val result = LinkedHashMap<String, String>()
        var totalChars = 0
        for ((rawKey, rawValue) in source) {
            // Keys are trimmed but values are not, and a key that trims to one already seen
            // overwrites it while both still count toward the total.
            val key = rawKey?.toString()?.trim().orEmpty()
            val value = rawValue?.toString().orEmpty()
            if (key.isEmpty() || key.length > maxKeyChars || value.length > maxValueChars) {
                return null
            }
            totalChars += key.length + value.length
            if (totalChars > maxTotalChars) return null
            result[key] = value
        }
        return result
    }
}
