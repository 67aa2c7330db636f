package androidx.media3.session;

import androidx.media3.session.CallbackHolder;

public final class CallbackHolderTask
implements MediaSessionImpl.RemoteControllerTask {
    public final int a;
    public final CallbackHolder b;

    /**
     * Kind is the first parameter here. The same CallbackHolder goes to each branch together with
     * the callback and n.
     */
    public CallbackHolderTask(int kind, CallbackHolder callbackHolder) {
        this.a = kind;
        this.b = callbackHolder;
    }

    @Override
    public final void run(MediaSession.ControllerCb controllerCb, int n) {
        // Kinds 0 and 1 are explicit. Every other value falls through to J.
        switch (this.a) {
            case 0: {
                MediaSessionImpl.u(this.b, controllerCb, n);
                return;
            }
            case 1: {
                MediaSessionImpl.d(this.b, controllerCb, n);
                return;
            }
        }
        MediaSessionImpl.J(this.b, controllerCb, n);
    }
}
