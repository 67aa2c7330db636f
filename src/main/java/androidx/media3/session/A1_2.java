/*
 * Notifies a listener about a legacy controller's ControllerInfo through one of three
 * MediaControllerImplLegacy methods, picked by kind, whenever a ListenerSet invokes this event
 * with a listener.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class A1_2 implements ListenerSet.Event {
    public final int kind;
    public final MediaControllerImplLegacy.ControllerInfo controllerInfo;

    public A1_2(MediaControllerImplLegacy.ControllerInfo controllerInfo, int kind) {
        this.kind = kind;
        this.controllerInfo = controllerInfo;
    }

    @Override
    public final void invoke(Object listener) {
        // Kind 0 calls B and kind 1 calls a. Any other value, including a negative one, falls to
        // A. The listener must be a Player.Listener, or the cast throws ClassCastException.
        switch (this.kind) {
            case 0: {
                MediaControllerImplLegacy.B(this.controllerInfo, (Player.Listener)listener);
                break;
            }
            case 1: {
                MediaControllerImplLegacy.a(this.controllerInfo, (Player.Listener)listener);
                break;
            }
            default: {
                MediaControllerImplLegacy.A(this.controllerInfo, (Player.Listener)listener);
            }
        }
    }
}
