package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Passes the stored player info and each listener to one of three static handlers chosen by a.
 */
public final class G0_2 implements ListenerSet.Event {
    public final int a;
    public final PlayerInfo b;

    public G0_2(PlayerInfo playerInfo, int i) {
        this.a = i;
        this.b = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Values 0 and 1 are explicit; anything else, not only 2, reaches the third handler.
        switch (this.a) {
            case 0:
                MediaControllerImplBase.v(this.b, (Player.Listener) obj);
                return;
            case 1:
                MediaControllerImplBase.A(this.b, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.T(this.b, (Player.Listener) obj);
                return;
        }
    }
}
