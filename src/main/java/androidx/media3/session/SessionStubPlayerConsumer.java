/*
 * Hands each accepted PlayerWrapper to MediaSessionStub.F0; it stores no state, so each call
 * depends only on its argument.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class SessionStubPlayerConsumer implements Consumer {
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object player) {
        MediaSessionStub.F0((PlayerWrapper) player);
    }
}
