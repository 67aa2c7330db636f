/*
 * Pairs a channel reply with a kind and, on invoke, casts the argument to kotlin.Result and forwards the
 * reply and result to an analytics, remote config or sign-in companion handler. That handler's
 * return value is passed back unchanged.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

public final /* synthetic */ class RemoteReplyRouter implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ RemoteReplyRouter(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.c(reply, result);
            case 1:
                return FirebaseRemoteConfigHostApi.Companion.m(reply, result);
            // Kind 2 and any other value outside 0 and 1 reach the sign-in handler l.
            default:
                return GoogleSignInApi.Companion.l(reply, result);
        }
    }
}
