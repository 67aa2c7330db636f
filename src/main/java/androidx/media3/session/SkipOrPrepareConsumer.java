/*
 * Consumer that applies an action fixed at construction to a PlayerWrapper: kind 0 skips to the
 * next item and any other kind prepares the player.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class SkipOrPrepareConsumer implements Consumer {
    public final int kind;

    public SkipOrPrepareConsumer(int kind) {
        this.kind = kind;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object player) {
        switch (this.kind) {
            case 0:
                ((PlayerWrapper) player).seekToNext();
                return;
            default:
                ((PlayerWrapper) player).prepare();
                return;
        }
    }
}
