package androidx.media3.session;

import android.os.ResultReceiver;

import com.google.common.util.concurrent.ListenableFuture;

public final class B_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public B_2(int kind, Object owner, Object argument) {
        this.a = kind;
        this.b = owner;
        this.c = argument;
    }

    @Override
    public final void run() {
        // Kind 0 pairs a holder with its controller and kind 1 a session with controller info. Any
        // other kind expects a future and a ResultReceiver.
        switch (this.a) {
            case 0: {
                MediaController.Builder.a((MediaControllerHolder)this.b, (MediaController)this.c);
                break;
            }
            case 1: {
                MediaSessionImpl.y((MediaSessionImpl)this.b, (MediaSession.ControllerInfo)this.c);
                break;
            }
            default: {
                MediaSessionLegacyStub.k((ListenableFuture)this.b, (ResultReceiver)this.c);
            }
        }
    }
}
