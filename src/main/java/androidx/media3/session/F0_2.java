package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class F0_2 implements ListenerSet.Event {
    public final int a;
    public final PlayerInfo b;

    public F0_2(PlayerInfo playerInfo, int kind) {
        this.a = kind;
        this.b = playerInfo;
    }

    @Override
    public final void invoke(Object object) {
        // Kinds 0 and 1 are explicit, and every other value falls to r0. All branches share the
        // captured PlayerInfo.
        switch (this.a) {
            case 0: {
                MediaControllerImplBase.e1(this.b, (Player.Listener)object);
                return;
            }
            case 1: {
                MediaControllerImplBase.K0(this.b, (Player.Listener)object);
                return;
            }
        }
        MediaControllerImplBase.r0(this.b, (Player.Listener)object);
    }
}
