package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class D0_2 implements ListenerSet.Event {
    public final int a;
    public final PlayerInfo b;

    public D0_2(PlayerInfo playerInfo, int kind) {
        this.a = kind;
        this.b = playerInfo;
    }

    @Override
    public final void invoke(Object object) {
        // Each kind notifies the listener with the same PlayerInfo. Every kind above 1 reaches l0,
        // and the listener must be a Player.Listener.
        switch (this.a) {
            case 0: {
                MediaControllerImplBase.y0(this.b, (Player.Listener)object);
                break;
            }
            case 1: {
                MediaControllerImplBase.f1(this.b, (Player.Listener)object);
                break;
            }
            default: {
                MediaControllerImplBase.l0(this.b, (Player.Listener)object);
            }
        }
    }
}
