package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Passes the stored player info and each listener to one of two static handlers. Only an a of 0
 * selects the first.
 */
public final class J0_2 implements ListenerSet.Event {
    public final int a;
    public final PlayerInfo b;

    public J0_2(PlayerInfo playerInfo, int i) {
        this.a = i;
        this.b = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.P(this.b, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.X0(this.b, (Player.Listener) obj);
                return;
        }
    }
}
