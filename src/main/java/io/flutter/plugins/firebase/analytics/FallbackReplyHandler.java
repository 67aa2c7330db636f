/*
 * Pairs a channel reply with a kind and, when invoked, sends the reply and the kotlin.Result result to
 * analytics handler h or remote config handler r. Whatever that handler returns becomes this
 * callback's return value.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;

public final /* synthetic */ class FallbackReplyHandler implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ FallbackReplyHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.h(reply, result);
            // Every kind except 0 routes here to the remote config handler.
            default:
                return FirebaseRemoteConfigHostApi.Companion.r(reply, result);
        }
    }
}
