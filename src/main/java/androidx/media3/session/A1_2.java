package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class A1_2 implements ListenerSet.Event {
    public final int a;
    public final MediaControllerImplLegacy.ControllerInfo b;

    /**
     * Every kind reads the same legacy ControllerInfo; only the listener call differs.
     */
    public A1_2(MediaControllerImplLegacy.ControllerInfo controllerInfo, int kind) {
        this.a = kind;
        this.b = controllerInfo;
    }

    @Override
    public final void invoke(Object object) {
        // Kinds 0 and 1 are explicit. Any other value takes the default call.
        switch (this.a) {
            case 0: {
                MediaControllerImplLegacy.B(this.b, (Player.Listener)object);
                break;
            }
            case 1: {
                MediaControllerImplLegacy.a(this.b, (Player.Listener)object);
                break;
            }
            default: {
                MediaControllerImplLegacy.A(this.b, (Player.Listener)object);
            }
        }
    }
}
