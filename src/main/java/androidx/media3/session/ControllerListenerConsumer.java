/*
 * Delivers a stored payload to a MediaController.Listener on behalf of a controller
 * implementation. An int kind picks which static helper receives the controller, the payload and
 * the listener. Kind 0 expects a MediaControllerImplBase with a SessionError payload, and any
 * other kind expects a MediaControllerImplLegacy with its ControllerInfo.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class ControllerListenerConsumer implements Consumer {
    public final int kind;
    public final MediaController.MediaControllerImpl controller;
    public final Object payload;

    public ControllerListenerConsumer(MediaController.MediaControllerImpl mediaControllerImpl, Object payload, int kind) {
        this.kind = kind;
        this.controller = mediaControllerImpl;
        this.payload = payload;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listenerObject) {
        // The cast runs before the kind is checked, so an argument that is not a
        // MediaController.Listener fails on either path.
        MediaController.Listener listener = (MediaController.Listener) listenerObject;
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.d1((MediaControllerImplBase) this.controller, (SessionError) this.payload, listener);
                return;
            default:
                MediaControllerImplLegacy.q((MediaControllerImplLegacy) this.controller, (MediaControllerImplLegacy.ControllerInfo) this.payload, listener);
                return;
        }
    }
}
