/*
 * Applies a stored boolean to a PlayerWrapper through one of two MediaSessionStub methods, picked
 * by kind.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class PlayerFlagConsumer
implements Consumer {
    public final int kind;
    public final boolean enabled;

    public PlayerFlagConsumer(boolean enabled, int kind) {
        this.kind = kind;
        this.enabled = enabled;
    }

    @Override
    public final void accept(Object playerWrapper) {
        // Kind 0 calls X and any other kind calls U0. Both receive the same enabled flag.
        switch (this.kind) {
            case 0: {
                MediaSessionStub.X(this.enabled, (PlayerWrapper)playerWrapper);
                return;
            }
        }
        MediaSessionStub.U0(this.enabled, (PlayerWrapper)playerWrapper);
    }
}
