/*
 * Binds a channel reply to a fixed kind and, when invoked with an kotlin.Result result, forwards both to an
 * analytics or remote config companion handler. The handler's return value is passed straight back
 * to the caller.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;

public final /* synthetic */ class ConfigReplyHandler implements kotlin.jvm.functions.Function1 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ ConfigReplyHandler(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object argument) {
        kotlin.Result result = (kotlin.Result) argument;
        switch (kind) {
            case 0:
                return FirebaseAnalyticsHostApi.Companion.r(reply, result);
            case 1:
                return FirebaseRemoteConfigHostApi.Companion.f(reply, result);
            // Kind 2 and every other value outside 0 and 1 use handler g, so kinds 1 and 2 both
            // reach remote config but through different handlers.
            default:
                return FirebaseRemoteConfigHostApi.Companion.g(reply, result);
        }
    }
}
