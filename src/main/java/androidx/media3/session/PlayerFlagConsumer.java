package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class PlayerFlagConsumer
implements Consumer {
    public final int a;
    public final boolean b;

    /**
     * Stores the flag as given. Kind 0 and every other value pass it to different MediaSessionStub
     * calls.
     */
    public PlayerFlagConsumer(boolean enabled, int kind) {
        this.a = kind;
        this.b = enabled;
    }

    @Override
    public final void accept(Object playerWrapper) {
        switch (this.a) {
            case 0: {
                MediaSessionStub.X(this.b, (PlayerWrapper)playerWrapper);
                return;
            }
        }
        MediaSessionStub.U0(this.b, (PlayerWrapper)playerWrapper);
    }
}
