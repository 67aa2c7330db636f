/*
 * Looks up the screen-record notification channel by its fixed id and returns null when that
 * channel does not exist.
 */
package com.galrafen.kingcinema.app;

public final class ScreenRecordChannelQuery {
    public static android.app.NotificationChannel findScreenRecordChannel(
        android.app.NotificationManager manager) {
        return manager.getNotificationChannel("kc_screen_record_v1");
    }
}
