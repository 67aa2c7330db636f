/*
 * Binds a channel reply to a kind and, on invoke, casts the argument to kotlin.Result and forwards the
 * reply and result to the analytics handler f or the remote config handler a. The handler's result
 * is returned unchanged.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;

public final /* synthetic */ class AnalyticsReplyHandler implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ AnalyticsReplyHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.f(reply, result);
            // Any kind other than 0 takes this branch, including values above 1.
            default:
                return FirebaseRemoteConfigHostApi.Companion.a(reply, result);
        }
    }
}
