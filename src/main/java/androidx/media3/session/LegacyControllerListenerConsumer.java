package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class LegacyControllerListenerConsumer
implements Consumer {
    public final int a;
    public final MediaControllerImplLegacy b;
    public final MediaControllerImplLegacy.ControllerInfo c;

    /**
     * The controller and its ControllerInfo are captured here. The listener arrives later through
     * accept and must be a MediaController.Listener.
     */
    public LegacyControllerListenerConsumer(MediaControllerImplLegacy mediaControllerImplLegacy, MediaControllerImplLegacy.ControllerInfo controllerInfo, int kind) {
        this.a = kind;
        this.b = mediaControllerImplLegacy;
        this.c = controllerInfo;
    }

    @Override
    public final void accept(Object object) {
        // Any kind except 0 takes the second call with the same captured pair.
        switch (this.a) {
            case 0: {
                MediaController.Listener listener = (MediaController.Listener)object;
                MediaControllerImplLegacy.u(this.b, this.c, listener);
                return;
            }
        }
        MediaController.Listener listener = (MediaController.Listener)object;
        MediaControllerImplLegacy.n(this.b, this.c, listener);
    }
}
