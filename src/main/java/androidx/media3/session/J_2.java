package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.Consumer;

/**
 * Consumer that expects a MediaController.Listener when a is 0 and a PlayerWrapper otherwise; b is
 * cast accordingly.
 */
public final class J_2 implements Consumer {
    public final int a;
    public final Object b;

    public J_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.F((MediaControllerImplBase) this.b, (MediaController.Listener) obj);
                return;
            default:
                MediaSessionStub.z0((MediaMetadata) this.b, (PlayerWrapper) obj);
                return;
        }
    }
}
