/*
 * Binds a channel reply to a kind and, on invoke, forwards the reply and the kotlin.Result result to
 * analytics handler o or sign-in handler a. The handler's return value is passed back unchanged.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

public final /* synthetic */ class SignInReplyHandler implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ SignInReplyHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.o(reply, result);
            // Every kind except 0 reaches the sign-in handler a.
            default:
                return GoogleSignInApi.Companion.a(reply, result);
        }
    }
}
