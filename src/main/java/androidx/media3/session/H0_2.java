package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Forwards the stored player info and each listener to one of two static handlers. Only a kind of 0
 * selects the first.
 */
public final class H0_2 implements ListenerSet.Event {
    public final int kind;
    public final PlayerInfo playerInfo;

    public H0_2(PlayerInfo playerInfo, int kind) {
        this.kind = kind;
        this.playerInfo = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.R(this.playerInfo, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.c(this.playerInfo, (Player.Listener) listener);
                return;
        }
    }
}
