/*
 * Wraps a channel reply and a fixed kind as a one-argument callback. On invoke, it casts the
 * argument to kotlin.Result and hands the reply and result to one of four companion handlers, returning
 * that handler's value unchanged. The analytics, remote config and sign-in handlers reached here
 * differ from those in the other reply forwarders.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

public final /* synthetic */ class ReplyEchoHandler implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ ReplyEchoHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.n(reply, result);
            case 1:
                return FirebaseAnalyticsHostApi.Companion.j(reply, result);
            case 2:
                return FirebaseRemoteConfigHostApi.Companion.l(reply, result);
            // Every kind other than 0, 1 or 2 goes to the sign-in handler d.
            default:
                return GoogleSignInApi.Companion.d(reply, result);
        }
    }
}
