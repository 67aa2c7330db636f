package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class F0_2 implements ListenerSet.Event {
    public final int kind;
    public final PlayerInfo playerInfo;

    public F0_2(PlayerInfo playerInfo, int kind) {
        this.kind = kind;
        this.playerInfo = playerInfo;
    }

    @Override
    public final void invoke(Object listener) {
        // Kind 0 calls e1 and kind 1 calls K0. Because both cases return early, any other kind
        // leaves the switch and reaches r0.
        switch (this.kind) {
            case 0: {
                MediaControllerImplBase.e1(this.playerInfo, (Player.Listener)listener);
                return;
            }
            case 1: {
                MediaControllerImplBase.K0(this.playerInfo, (Player.Listener)listener);
                return;
            }
        }
        MediaControllerImplBase.r0(this.playerInfo, (Player.Listener)listener);
    }
}
