package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class ControllerListenerConsumer implements Consumer {
    public final int a;
    public final MediaController.MediaControllerImpl b;
    public final Object c;

    public ControllerListenerConsumer(MediaController.MediaControllerImpl mediaControllerImpl, Object payload, int kind) {
        this.a = kind;
        this.b = mediaControllerImpl;
        this.c = payload;
    }

    /**
     * Kind 0 needs a MediaControllerImplBase and a SessionError. Any other kind needs a
     * MediaControllerImplLegacy and its ControllerInfo. In both cases the argument must be a
     * MediaController.Listener.
     */
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listenerObject) {
        int kind = this.a;
        MediaController.Listener listener = (MediaController.Listener) listenerObject;
        switch (kind) {
            case 0:
                MediaControllerImplBase.d1((MediaControllerImplBase) this.b, (SessionError) this.c, listener);
                return;
            default:
                MediaControllerImplLegacy.q((MediaControllerImplLegacy) this.b, (MediaControllerImplLegacy.ControllerInfo) this.c, listener);
                return;
        }
    }
}
