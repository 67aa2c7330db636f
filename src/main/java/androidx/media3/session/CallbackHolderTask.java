package androidx.media3.session;

import androidx.media3.session.CallbackHolder;

public final class CallbackHolderTask
implements MediaSessionImpl.RemoteControllerTask {
    public final int kind;
    public final CallbackHolder callbackHolder;

    /**
     * Kind is the first parameter here. The same CallbackHolder goes to each branch together with
     * the callback and seq.
     */
    public CallbackHolderTask(int kind, CallbackHolder callbackHolder) {
        this.kind = kind;
        this.callbackHolder = callbackHolder;
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Kinds 0 and 1 are explicit. Every other value falls through to J.
        switch (this.kind) {
            case 0: {
                MediaSessionImpl.u(this.callbackHolder, controllerCb, seq);
                return;
            }
            case 1: {
                MediaSessionImpl.d(this.callbackHolder, controllerCb, seq);
                return;
            }
        }
        MediaSessionImpl.J(this.callbackHolder, controllerCb, seq);
    }
}
