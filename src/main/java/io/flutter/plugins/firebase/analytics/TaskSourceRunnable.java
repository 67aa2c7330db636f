/*
 * Holds a TaskCompletionSource so a plugin body can run as a Runnable on whatever thread runs it.
 * The kind picks the analytics body or the messaging body, and that body receives the source it is
 * expected to settle.
 */
package io.flutter.plugins.firebase.analytics;

import com.google.android.gms.tasks.TaskCompletionSource;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin;

public final /* synthetic */ class TaskSourceRunnable implements Runnable {
    // Selects which plugin task body runs.
    public final /* synthetic */ int kind;
    public final /* synthetic */ TaskCompletionSource source;

    public /* synthetic */ TaskSourceRunnable(int kind, TaskCompletionSource source) {
        this.kind = kind;
        this.source = source;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                FlutterFirebaseAnalyticsPlugin.j(source);
                return;
            // Any kind other than 0 runs the messaging plugin body.
            default:
                FlutterFirebaseMessagingPlugin.h(source);
                return;
        }
    }
}
