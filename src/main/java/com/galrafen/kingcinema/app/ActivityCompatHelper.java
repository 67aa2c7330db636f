/*
 * Groups three platform calls for a notification channel, picture-in-picture actions and broadcast
 * registration.
 */
package com.galrafen.kingcinema.app;

import android.content.Context;

public final class ActivityCompatHelper {
    public static void setChannelDescription(android.app.NotificationChannel channel) {
        // Sets a fixed Arabic description on the channel passed in.
        channel.setDescription("إشعار ثابت أثناء تسجيل الشاشة للدعم الفني");
    }

    public static void setPipActions(android.app.PictureInPictureParams.Builder builder,
            java.util.List actions) {
        // Replaces any actions set earlier on this builder with the given list.
        builder.setActions(actions);
    }

    public static void registerReceiverCompat(MainActivity activity,
            android.content.BroadcastReceiver receiver,
            android.content.IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps, and
        // this overload needs API 33.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
