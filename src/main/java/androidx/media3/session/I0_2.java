package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Passes the stored player info and each listener to one of two static handlers. An a of 0 picks
 * the first; anything else picks the second.
 */
public final class I0_2 implements ListenerSet.Event {
    public final int a;
    public final PlayerInfo b;

    public I0_2(PlayerInfo playerInfo, int i) {
        this.a = i;
        this.b = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        switch (this.a) {
            case 0:
                MediaControllerImplBase.A0(this.b, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplBase.o1(this.b, (Player.Listener) obj);
                return;
        }
    }
}
