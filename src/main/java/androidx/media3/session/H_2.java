package androidx.media3.session;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.Consumer;

/**
 * Consumer that expects a MediaController.Listener when a is 0 and a PlayerWrapper otherwise; b is
 * cast to match.
 */
public final class H_2 implements Consumer {
    public final int a;
    public final Object b;

    public H_2(Object obj, int i) {
        this.a = i;
        this.b = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.Z0((MediaControllerImplBase) this.b, (MediaController.Listener) obj);
                return;
            default:
                MediaSessionStub.b0((PlaybackParameters) this.b, (PlayerWrapper) obj);
                return;
        }
    }
}
