package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.Consumer;

/**
 * Consumer that expects a MediaController.Listener when kind is 0 and a PlayerWrapper otherwise; value is
 * cast accordingly.
 */
public final class J_2 implements Consumer {
    public final int kind;
    public final Object value;

    public J_2(Object value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object argument) {
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.F((MediaControllerImplBase) this.value, (MediaController.Listener) argument);
                return;
            default:
                MediaSessionStub.z0((MediaMetadata) this.value, (PlayerWrapper) argument);
                return;
        }
    }
}
