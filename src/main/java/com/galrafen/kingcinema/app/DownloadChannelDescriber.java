/*
 * Sets the fixed Arabic description shown on the background download notification channel.
 */
package com.galrafen.kingcinema.app;

public final class DownloadChannelDescriber {
    public static void setDownloadChannelDescription(android.app.NotificationChannel channel) {
        channel.setDescription("استمرار التنزيلات النشطة في الخلفية");
    }
}
