package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class E0_2 implements ListenerSet.Event {
    public final int a;
    public final PlayerInfo b;

    public E0_2(PlayerInfo playerInfo, int kind) {
        this.a = kind;
        this.b = playerInfo;
    }

    @Override
    public final void invoke(Object object) {
        // All branches share the captured PlayerInfo. Kinds 0 and 1 are explicit, and any other
        // value reaches S0.
        switch (this.a) {
            case 0: {
                MediaControllerImplBase.x0(this.b, (Player.Listener)object);
                break;
            }
            case 1: {
                MediaControllerImplBase.T0(this.b, (Player.Listener)object);
                break;
            }
            default: {
                MediaControllerImplBase.S0(this.b, (Player.Listener)object);
            }
        }
    }
}
