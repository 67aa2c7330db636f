/*
 * Builds the ongoing download notification from the current download entries. `render` condenses
 * the entries into a view holding a title, a body, a percent and an indeterminate flag. Only the
 * first entry is described in detail, and any others are only counted. `ongoingBuilder` then turns
 * that view into a silent, non-dismissable progress notification whose tap relaunches the app's
 * launch activity with extras that point it at the downloads screen.
 */
package com.galrafen.kingcinema.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.util.Locale

internal object KcDownloadProgressNotification {
    fun ongoingBuilder(
        context: Context,
        channelId: String,
        view: KcDownloadNotificationView,
        requestCode: Int,
    ): NotificationCompat.Builder {
        // When the package has no launch activity, this is null, so `pendingIntent` is null too
        // and that null is what gets passed as the content intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                action = "FLUTTER_NOTIFICATION_CLICK"
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("type", "download_progress")
                putExtra("route_type", "downloads")
                putExtra("payload", "open_downloads")
            }
        val pendingIntent = launchIntent?.let {
            // With FLAG_UPDATE_CURRENT, reusing the same requestCode replaces the extras of an
            // existing PendingIntent instead of creating another one. FLAG_IMMUTABLE is required
            // when targeting Android 12 or later.
            PendingIntent.getActivity(
                context,
                requestCode,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        // The progress maximum of 100 matches the 0..99 percent that `render` produces.
        // Only-alert-once and silent keep repeated progress updates from making sound.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(view.title)
            .setContentText(view.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(view.body))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(100, view.percent, view.indeterminate)
            .setContentIntent(pendingIntent)
    }

    fun render(entries: Collection<KcDownloadNotificationEntry>): KcDownloadNotificationView {
        // An empty collection yields a placeholder view with an indeterminate bar.
        val primary = entries.firstOrNull() ?: return KcDownloadNotificationView(
            title = "تنزيلات كينج سينما",
            body = "جارٍ تجهيز التحميل...",
            percent = 0,
            indeterminate = true,
        )
        // Trimmed title and subtitle are joined with a dash, and blank parts are dropped. If both
        // are blank, the default title is used.
        val title = listOf(primary.title, primary.subtitle)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" — ")
            .ifBlank { "تنزيلات كينج سينما" }

        val knownTotal = primary.totalBytes > 0L
        // Integer percent, floored and capped at 99. For example, 512 of 2048 bytes gives 25, and
        // 2048 of 2048 still gives 99.
        val percent = if (knownTotal) {
            (primary.downloadedBytes.coerceAtLeast(0L) * 100L /
                primary.totalBytes.coerceAtLeast(1L))
                .coerceIn(0L, 99L)
                .toInt()
        } else {
            0
        }

        val parts = mutableListOf<String>()
        // The first body part is picked by priority: paused, then a known total with percent and
        // sizes, then downloaded bytes only, then the connecting message.
        parts += when {
            primary.paused -> "متوقف مؤقتاً — اضغط «استكمال» للمتابعة"
            knownTotal -> "$percent٪ • ${formatBytes(primary.downloadedBytes)} / ${formatBytes(primary.totalBytes)}"
            primary.downloadedBytes > 0L -> "تم تنزيل ${formatBytes(primary.downloadedBytes)}"
            else -> "جارٍ الاتصال بالسيرفر"
        }
        if (primary.speedBytesPerSecond > 0L) {
            parts += "${formatBytes(primary.speedBytesPerSecond)}/ث"
            val remaining = (primary.totalBytes - primary.downloadedBytes).coerceAtLeast(0L)
            // The ETA uses integer division and is shown only for 1 second up to one day. For
            // example, 10 MiB left at 1 MiB/s gives 10 s, while a remainder smaller than the speed
            // gives 0 and is skipped.
            if (knownTotal && remaining > 0L) {
                val etaSeconds = remaining / primary.speedBytesPerSecond
                if (etaSeconds in 1..86_400) parts += "متبقي ~${formatEta(etaSeconds)}"
            }
        }
        primary.quality.trim().takeIf { it.isNotEmpty() }?.let(parts::add)
        primary.server.trim().takeIf { it.isNotEmpty() }?.let(parts::add)
        // Counts the entries beyond the primary one. For example, 3 entries add "+2".
        val extra = (entries.size - 1).coerceAtLeast(0)
        if (extra > 0) parts += "+$extra تنزيل آخر"

        return KcDownloadNotificationView(
            title = title,
            body = parts.joinToString(" • "),
            percent = percent,
            indeterminate = !knownTotal,
        )
    }

    /**
     * Byte count with an Arabic unit label; one decimal digit for scaled values
     * below 100, none otherwise.
     */
    internal fun formatBytes(raw: Long): String {
        // Negative input is clamped to 0, then the value is divided by 1024 until it is below 1024
        // or the top unit is reached. For example, 1536 becomes 1.5 in the second unit, and 150
        // MiB becomes 150 with no decimal. Plain byte counts never get a decimal. Locale.US keeps
        // a dot separator and ASCII digits.
        var value = raw.coerceAtLeast(0L).toDouble()
        var index = 0
        val units = listOf("ب", "ك.ب", "م.ب", "ج.ب")
        while (value >= 1024.0 && index < units.lastIndex) {
            value /= 1024.0
            index += 1
        }
        val pattern = if (value >= 100.0 || index == 0) "%.0f" else "%.1f"
        return "${String.format(Locale.US, pattern, value)} ${units[index]}"
    }

    /** Short hours/minutes/seconds rendering for the remaining-time estimate. */
    internal fun formatEta(rawSeconds: Long): String {
        // For example, 3725 gives hours and minutes (1, 2) with the seconds dropped, 125 gives 2
        // min 5 s, 120 gives 2 min, and 0 gives 0 s.
        val seconds = rawSeconds.coerceAtLeast(0L)
        val hours = seconds / 3600L
        val minutes = (seconds % 3600L) / 60L
        val remainder = seconds % 60L
        return when {
            hours > 0L -> "$hours س $minutes د"
            minutes > 0L && remainder > 0L -> "$minutes د $remainder ث"
            minutes > 0L -> "$minutes د"
            else -> "$remainder ث"
        }
    }
}
