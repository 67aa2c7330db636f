/*
 * Turns a stored channel reply and a fixed kind into a one-argument callback. When invoked, it
 * casts its argument to kotlin.Result and passes the reply and that result to one of four host API
 * companion handlers, returning whatever that handler returns. The kind is set once at
 * construction, so each instance always forwards to the same handler.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

public final /* synthetic */ class ReplyRequestHandler implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ ReplyRequestHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        // A non-null argument that is not an kotlin.Result throws ClassCastException before any handler
        // runs.
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.a(reply, result);
            case 1:
                return FirebaseAnalyticsHostApi.Companion.q(reply, result);
            case 2:
                return FirebaseRemoteConfigHostApi.Companion.d(reply, result);
            // Every kind outside 0–2, negatives included, reaches the sign-in handler k.
            default:
                return GoogleSignInApi.Companion.k(reply, result);
        }
    }
}
