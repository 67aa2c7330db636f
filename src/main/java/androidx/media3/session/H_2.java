package androidx.media3.session;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.Consumer;

/**
 * Consumer that expects a MediaController.Listener when kind is 0 and a PlayerWrapper otherwise; value is
 * cast to match.
 */
public final class H_2 implements Consumer {
    public final int kind;
    public final Object value;

    public H_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object argument) {
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.Z0((MediaControllerImplBase) this.value, (MediaController.Listener) argument);
                return;
            default:
                MediaSessionStub.b0((PlaybackParameters) this.value, (PlayerWrapper) argument);
                return;
        }
    }
}
