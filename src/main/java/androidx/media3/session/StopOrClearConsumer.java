/*
 * Applies one of two player actions to each PlayerWrapper it receives: kind 0 calls stop and every
 * other kind calls clearMediaItems. The consumer holds no player, so one instance can be applied
 * to many wrappers.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class StopOrClearConsumer implements Consumer {
    public final int kind;

    public StopOrClearConsumer(int kind) {
        this.kind = kind;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object player) {
        PlayerWrapper playerWrapper = (PlayerWrapper) player;
        switch (this.kind) {
            case 0:
                playerWrapper.stop();
                return;
            default:
                playerWrapper.clearMediaItems();
                return;
        }
    }
}
