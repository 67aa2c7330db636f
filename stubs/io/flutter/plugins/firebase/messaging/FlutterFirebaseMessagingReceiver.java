// Stand-in for the firebase_messaging plugin's FlutterFirebaseMessagingReceiver (not served by a
// registry). It receives the FCM c2dm broadcast and hands the message's data on to the plugin's
// Dart side; here that handoff is the package-local broadcast ACTION_REMOTE_MESSAGE carrying the
// message's extras.
package io.flutter.plugins.firebase.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlutterFirebaseMessagingReceiver extends BroadcastReceiver {
    public static final String ACTION_REMOTE_MESSAGE = "io.flutter.plugins.firebase.messaging.NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() == null) return;
        context.sendBroadcast(new Intent(ACTION_REMOTE_MESSAGE)
            .setPackage(context.getPackageName())
            .putExtras(intent.getExtras()));
    }
}
