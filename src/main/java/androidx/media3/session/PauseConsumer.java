/*
 * Pauses whatever PlayerWrapper it is given; other argument types fail the cast.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class PauseConsumer implements Consumer {
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object player) {
        ((PlayerWrapper) player).pause();
    }
}
