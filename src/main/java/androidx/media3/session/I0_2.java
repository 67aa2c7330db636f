package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Passes the stored player info and each listener to one of two static handlers. A kind of 0 picks
 * the first; anything else picks the second.
 */
public final class I0_2 implements ListenerSet.Event {
    public final int kind;
    public final PlayerInfo playerInfo;

    public I0_2(PlayerInfo playerInfo, int kind) {
        this.kind = kind;
        this.playerInfo = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.A0(this.playerInfo, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.o1(this.playerInfo, (Player.Listener) listener);
                return;
        }
    }
}
