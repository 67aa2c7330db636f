/*
 * Hands a PlayerInfo to a Player.Listener through one of three MediaControllerImplBase handlers,
 * picked by kind, when a ListenerSet invokes the event.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class D0_2 implements ListenerSet.Event {
    public final int kind;
    public final PlayerInfo playerInfo;

    /**
     * The arguments come in as PlayerInfo, then kind. Kind is not checked here, so any value other
     * than 0 or 1 silently selects l0.
     */
    public D0_2(PlayerInfo playerInfo, int kind) {
        this.kind = kind;
        this.playerInfo = playerInfo;
    }

    @Override
    public final void invoke(Object listener) {
        switch (this.kind) {
            case 0: {
                MediaControllerImplBase.y0(this.playerInfo, (Player.Listener)listener);
                break;
            }
            case 1: {
                MediaControllerImplBase.f1(this.playerInfo, (Player.Listener)listener);
                break;
            }
            default: {
                MediaControllerImplBase.l0(this.playerInfo, (Player.Listener)listener);
            }
        }
    }
}
