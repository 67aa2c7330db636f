/*
 * Passes a PlayerInfo to a Player.Listener through one of three MediaControllerImplBase handlers,
 * picked by kind, each time a ListenerSet invokes the event.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class E0_2 implements ListenerSet.Event {
    public final int kind;
    public final PlayerInfo playerInfo;

    public E0_2(PlayerInfo playerInfo, int kind) {
        this.kind = kind;
        this.playerInfo = playerInfo;
    }

    @Override
    public final void invoke(Object listener) {
        // Kind 0 calls x0 and kind 1 calls T0. Every other value calls S0. Whichever handler runs
        // gets the same stored playerInfo reference.
        switch (this.kind) {
            case 0: {
                MediaControllerImplBase.x0(this.playerInfo, (Player.Listener)listener);
                break;
            }
            case 1: {
                MediaControllerImplBase.T0(this.playerInfo, (Player.Listener)listener);
                break;
            }
            default: {
                MediaControllerImplBase.S0(this.playerInfo, (Player.Listener)listener);
            }
        }
    }
}
