/*
 * Routes a Play services Task completion back into the analytics plugin. When the task finishes,
 * onComplete passes the stored plugin, the stored callback and the finished task to static plugin
 * handler b or m, chosen by kind. The listener holds nothing beyond its constructor arguments.
 */
package io.flutter.plugins.firebase.analytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final /* synthetic */ class PluginTaskListener implements OnCompleteListener {
    // Selects which plugin completion handler runs.
    public final /* synthetic */ int kind;
    public final /* synthetic */ FlutterFirebaseAnalyticsPlugin plugin;
    public final /* synthetic */ kotlin.jvm.functions.Function1 callback;

    public /* synthetic */ PluginTaskListener(FlutterFirebaseAnalyticsPlugin flutterFirebaseAnalyticsPlugin, kotlin.jvm.functions.Function1 callback, int kind) {
        this.kind = kind;
        this.plugin = flutterFirebaseAnalyticsPlugin;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (kind) {
            case 0:
                FlutterFirebaseAnalyticsPlugin.b(plugin, callback, task);
                return;
            // Any kind other than 0 runs handler m with the same three arguments.
            default:
                FlutterFirebaseAnalyticsPlugin.m(plugin, callback, task);
                return;
        }
    }
}
