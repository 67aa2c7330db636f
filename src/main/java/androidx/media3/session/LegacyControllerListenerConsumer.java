/*
 * Adapts a MediaController.Listener callback for a legacy controller. accept receives the listener
 * and forwards it, together with the stored controller and ControllerInfo, to one of two
 * MediaControllerImplLegacy methods picked by kind.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class LegacyControllerListenerConsumer
implements Consumer {
    public final int kind;
    public final MediaControllerImplLegacy controller;
    public final MediaControllerImplLegacy.ControllerInfo controllerInfo;

    /**
     * The arguments come in as controller, controllerInfo, kind, and none of them is null-checked
     * here.
     */
    public LegacyControllerListenerConsumer(MediaControllerImplLegacy mediaControllerImplLegacy, MediaControllerImplLegacy.ControllerInfo controllerInfo, int kind) {
        this.kind = kind;
        this.controller = mediaControllerImplLegacy;
        this.controllerInfo = controllerInfo;
    }

    @Override
    public final void accept(Object object) {
        // Kind 0 calls u and every other kind calls n. Both branches cast object to
        // MediaController.Listener, so any other type throws ClassCastException.
        switch (this.kind) {
            case 0: {
                MediaController.Listener listener = (MediaController.Listener)object;
                MediaControllerImplLegacy.u(this.controller, this.controllerInfo, listener);
                return;
            }
        }
        MediaController.Listener listener = (MediaController.Listener)object;
        MediaControllerImplLegacy.n(this.controller, this.controllerInfo, listener);
    }
}
