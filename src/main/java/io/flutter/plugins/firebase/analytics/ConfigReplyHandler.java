/*
 * Binds a channel reply to a fixed kind and, when invoked with an n3.j result, forwards both to an
 * analytics or remote config companion handler. The handler's return value is passed straight back
 * to the caller.
 */
package io.flutter.plugins.firebase.analytics;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi;

public final /* synthetic */ class ConfigReplyHandler implements B3.l_2 {
    // Selects which host API callback the result is forwarded to.
    public final /* synthetic */ int kind;
    public final /* synthetic */ BasicMessageChannel.Reply reply;

    public /* synthetic */ ConfigReplyHandler(BasicMessageChannel.Reply reply, int i) {
        this.kind = i;
        this.reply = reply;
    }

    @Override // B3.l_2
    public final Object invoke(Object obj) {
        Object f;
        int i = this.kind;
        BasicMessageChannel.Reply reply = this.reply;
        n3.j result = (n3.j) obj;
        switch (i) {
            case 0:
                f = FirebaseAnalyticsHostApi.Companion.r(reply, result);
                return f;
            case 1:
                f = FirebaseRemoteConfigHostApi.Companion.f(reply, result);
                return f;
            // Kind 2 and every other value outside 0 and 1 use handler g, so kinds 1 and 2 both
            // reach remote config but through different handlers.
            default:
                f = FirebaseRemoteConfigHostApi.Companion.g(reply, result);
                return f;
        }
    }
}
