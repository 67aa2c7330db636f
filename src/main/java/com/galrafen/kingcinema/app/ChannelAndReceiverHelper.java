/*
 * Wraps two platform calls: turning off vibration on a notification channel and registering a
 * non-exported receiver.
 */
package com.galrafen.kingcinema.app;

import android.content.Context;

public final class ChannelAndReceiverHelper {
    public static void disableVibration(android.app.NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static void registerReceiverWithHandler(MainActivity activity,
            android.content.BroadcastReceiver receiver,
            android.content.IntentFilter filter,
            android.os.Handler handler) {
        // Passes no broadcast permission, and onReceive runs on the given Handler's thread rather
        // than the main thread.
        activity.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
    }
}
