/*
 * Serves either as a reply forwarder or as a continuation resumer, depending on kind. Kinds 0–2
 * treat the stored target as a channel reply and pass it, with the kotlin.Result argument, to an analytics,
 * remote config or sign-in handler. All other kinds treat target as a W3.b_2 and resume it with
 * null.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

import kotlin.Unit;

public final /* synthetic */ class ContinuationCallback implements kotlin.jvm.functions.Function1 {
    // Selects which callback runs; 3 is the continuation variant.
    public final /* synthetic */ int kind;
    /**
     * Holds a Reply for kinds 0–2 and a W3.b_2 for every other kind.
     */
    public final /* synthetic */ Object target;

    public /* synthetic */ ContinuationCallback(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.target = reply;
    }

    // The second parameter is not used.
    public ContinuationCallback(W3.b_2 continuation, W3.b_2.a_2 unused) {
        // Fixing kind at 3 sends every invoke from this instance to the default branch.
        this.kind = 3;
        this.target = continuation;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.b((BasicMessageChannel.Reply) target, (kotlin.Result) argument);
            case 1:
                return FirebaseRemoteConfigHostApi.Companion.h((BasicMessageChannel.Reply) target, (kotlin.Result) argument);
            case 2:
                return GoogleSignInApi.Companion.j((BasicMessageChannel.Reply) target, (kotlin.Result) argument);
            // The argument is cast to Throwable but never read, so only its type matters; the
            // continuation gets null and the callback returns the shared Unit.INSTANCE value.
            default:
                W3.b_2 continuation = (W3.b_2) target;
                Throwable error = (Throwable) argument;
                continuation.j(null);
                return Unit.INSTANCE;
        }
    }
}
