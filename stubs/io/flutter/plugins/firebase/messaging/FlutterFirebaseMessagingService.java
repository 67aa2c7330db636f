// Stand-in for the firebase_messaging plugin's FlutterFirebaseMessagingService (with the Firebase
// Messaging service it extends; neither is served by a registry). FCM starts it with a
// com.google.firebase.MESSAGING_EVENT intent; handleIntent shows the message's notification part
// (gcm.n.* extras) as the FCM SDK does: on its channel, under its tag, its tap opening click_action
// (or the launcher) with the message's data as extras.
package io.flutter.plugins.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

public class FlutterFirebaseMessagingService extends Service {
    private static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String title = extras.getString("gcm.n.title");
        String body = extras.getString("gcm.n.body");
        // A data-only message has no notification part: nothing is shown.
        if (title == null && body == null) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        String channel = extras.getString("gcm.n.android_channel_id");
        if (channel == null || manager.getNotificationChannel(channel) == null) {
            channel = FALLBACK_CHANNEL;
            manager.createNotificationChannel(
                new NotificationChannel(channel, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String clickAction = extras.getString("gcm.n.click_action");
        Intent tap = clickAction != null
            ? new Intent(clickAction).setPackage(getPackageName())
            : getPackageManager().getLaunchIntentForPackage(getPackageName());
        Bundle data = new Bundle();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.n.") && !key.startsWith("gcm.notification.")) {
                Object value = extras.get(key);
                if (value != null) data.putString(key, value.toString());
            }
        }
        tap.putExtras(data).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, (int) SystemClock.uptimeMillis(), tap,
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, channel)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(content)
            .build();
        String tag = extras.getString("gcm.n.tag");
        manager.notify(tag != null ? tag : "FCM-Notification:" + SystemClock.uptimeMillis(), 0, notification);
    }
}
