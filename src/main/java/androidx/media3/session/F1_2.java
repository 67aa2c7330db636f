package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Forwards the stored controller info and each notified listener to one of two static handlers,
 * chosen by kind.
 */
public final class F1_2 implements ListenerSet.Event {
    public final int kind;
    public final MediaControllerImplLegacy.ControllerInfo controllerInfo;

    public F1_2(MediaControllerImplLegacy.ControllerInfo controllerInfo, int kind) {
        this.kind = kind;
        this.controllerInfo = controllerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Only 0 picks the first handler; any other value, negatives included, picks the second.
        switch (this.kind) {
            case 0:
                MediaControllerImplLegacy.w(this.controllerInfo, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplLegacy.d(this.controllerInfo, (Player.Listener) listener);
                return;
        }
    }
}
