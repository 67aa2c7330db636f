/*
 * Adapts one Handler.Callback to one of two message handlers, chosen by an int kind fixed at
 * construction. Each Message goes to that handler together with the stored handler object. Kind 0
 * routes to the flush-command-queue handler, and every other kind routes to the legacy
 * controller's compat callback.
 */
package androidx.media3.session;

import android.os.Handler;
import android.os.Message;

public final class ControllerHandlerCallback implements Handler.Callback {
    public final int kind;
    public final Object handler;

    public ControllerHandlerCallback(Object handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message message) {
        // The handler field is cast to the type the kind selects, so a mismatched pair throws
        // ClassCastException on the first message. The boolean returned is whatever the chosen
        // helper reports.
        switch (this.kind) {
            case 0:
                return MediaControllerImplBase.FlushCommandQueueHandler.a((MediaControllerImplBase.FlushCommandQueueHandler) this.handler, message);
            default:
                return MediaControllerImplLegacy.ControllerCompatCallback.a((MediaControllerImplLegacy.ControllerCompatCallback) this.handler, message);
        }
    }
}
