/*
 * Routes a finished Play services Task back into the analytics plugin. onComplete passes the
 * stored plugin, the stored callback and the task to static handler s or g, chosen by the kind
 * fixed at construction. The handler is what reads the task's outcome and reports it through the
 * callback.
 */
package io.flutter.plugins.firebase.analytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final /* synthetic */ class PluginTaskCompleteListener implements OnCompleteListener {
    // Selects which plugin completion handler runs.
    public final /* synthetic */ int kind;
    public final /* synthetic */ FlutterFirebaseAnalyticsPlugin plugin;
    public final /* synthetic */ kotlin.jvm.functions.Function1 callback;

    public /* synthetic */ PluginTaskCompleteListener(FlutterFirebaseAnalyticsPlugin flutterFirebaseAnalyticsPlugin, kotlin.jvm.functions.Function1 callback, int kind) {
        this.kind = kind;
        this.plugin = flutterFirebaseAnalyticsPlugin;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (kind) {
            case 0:
                FlutterFirebaseAnalyticsPlugin.s(plugin, callback, task);
                return;
            // Every kind except 0 goes to handler g.
            default:
                FlutterFirebaseAnalyticsPlugin.g(plugin, callback, task);
                return;
        }
    }
}
