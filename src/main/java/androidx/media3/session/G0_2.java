/*
 * Lets one event object replay the same PlayerInfo to each registered Player.Listener, so a
 * ListenerSet can notify all listeners with a single stored value.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Passes the stored player info and each listener to one of three static handlers chosen by kind.
 */
public final class G0_2 implements ListenerSet.Event {
    public final int kind;
    public final PlayerInfo playerInfo;

    public G0_2(PlayerInfo playerInfo, int kind) {
        this.kind = kind;
        this.playerInfo = playerInfo;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Kind 0 calls v and 1 calls A; any other value, such as 2 or -1, falls to T, so no kind
        // is rejected.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.v(this.playerInfo, (Player.Listener) listener);
                return;
            case 1:
                MediaControllerImplBase.A(this.playerInfo, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.T(this.playerInfo, (Player.Listener) listener);
                return;
        }
    }
}
