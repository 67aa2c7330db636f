package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Forwards the stored controller info and each notified listener to one of two static handlers,
 * chosen by a.
 */
public final class F1_2 implements ListenerSet.Event {
    public final int a;
    public final MediaControllerImplLegacy.ControllerInfo b;

    public F1_2(MediaControllerImplLegacy.ControllerInfo controllerInfo, int i) {
        this.a = i;
        this.b = controllerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Only 0 picks the first handler; any other value, negatives included, picks the second.
        switch (this.a) {
            case 0:
                MediaControllerImplLegacy.w(this.b, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplLegacy.d(this.b, (Player.Listener) obj);
                return;
        }
    }
}
