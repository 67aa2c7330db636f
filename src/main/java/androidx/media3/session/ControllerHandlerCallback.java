package androidx.media3.session;

import android.os.Handler;
import android.os.Message;

public final class ControllerHandlerCallback implements Handler.Callback {
    public final int a;
    public final Object b;

    public ControllerHandlerCallback(Object owner, int kind) {
        this.a = kind;
        this.b = owner;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        // Kind 0 routes to the flush queue handler and any other kind to the legacy compat
        // callback. The returned flag tells Handler whether the message was handled.
        switch (this.a) {
            case 0:
                return MediaControllerImplBase.FlushCommandQueueHandler.a((MediaControllerImplBase.FlushCommandQueueHandler) this.b, message);
            default:
                return MediaControllerImplLegacy.ControllerCompatCallback.a((MediaControllerImplLegacy.ControllerCompatCallback) this.b, message);
        }
    }
}
