/*
 * Routes Play services Task completions to one of three handlers: the analytics plugin, a Firebase
 * Auth user helper, or the remote config plugin. The owner and argument fields are untyped, and
 * each branch casts them to what its handler expects. The general constructor lets the caller set
 * kind 0 or 1 with matching objects, while the second constructor fixes kind 2 for the remote
 * config path.
 */
package io.flutter.plugins.firebase.analytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser;
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin;

public final /* synthetic */ class AuthTaskCompleteListener implements OnCompleteListener {
    // Selects which completion handler runs.
    public final /* synthetic */ int kind;
    /**
     * Plugin for kind 0, auth Result for kind 1, remote config plugin for kind 2.
     */
    public final /* synthetic */ Object owner;
    /**
     * Callback for kinds 0 and 2, FirebaseUser for kind 1.
     */
    public final /* synthetic */ Object argument;

    public /* synthetic */ AuthTaskCompleteListener(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    public AuthTaskCompleteListener(kotlin.jvm.functions.Function1 callback, FirebaseRemoteConfigPlugin firebaseRemoteConfigPlugin) {
        // The callback goes into argument and the plugin into owner, matching the order the
        // default branch reads them.
        this.kind = 2;
        this.argument = callback;
        this.owner = firebaseRemoteConfigPlugin;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        switch (kind) {
            case 0:
                FlutterFirebaseAnalyticsPlugin.d((FlutterFirebaseAnalyticsPlugin) owner, (kotlin.jvm.functions.Function1) argument, task);
                return;
            case 1:
                // For this kind, owner holds the auth Result and argument holds the user, which is
                // the reverse of their order in the handler call.
                GeneratedAndroidFirebaseAuth.Result result = (GeneratedAndroidFirebaseAuth.Result) owner;
                FlutterFirebaseAuthUser.q((FirebaseUser) argument, result, task);
                return;
            // Kind 2 and every other value outside 0 and 1 reach the remote config handler.
            default:
                FirebaseRemoteConfigPlugin.i((kotlin.jvm.functions.Function1) argument, (FirebaseRemoteConfigPlugin) owner, task);
                return;
        }
    }
}
