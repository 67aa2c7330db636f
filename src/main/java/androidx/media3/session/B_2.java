/*
 * Runs one of three deferred calls as a Runnable. Kind picks the target method and also how owner
 * and argument are cast, so the values given to the constructor must match the kind.
 */
package androidx.media3.session;

import android.os.ResultReceiver;

import com.google.common.util.concurrent.ListenableFuture;

public final class B_2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public B_2(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Kind 0 needs a MediaControllerHolder and a MediaController, and kind 1 a
        // MediaSessionImpl and a ControllerInfo. Any other kind treats owner as a ListenableFuture
        // and argument as a ResultReceiver.
        switch (this.kind) {
            case 0: {
                MediaController.Builder.a((MediaControllerHolder)this.owner, (MediaController)this.argument);
                break;
            }
            case 1: {
                MediaSessionImpl.y((MediaSessionImpl)this.owner, (MediaSession.ControllerInfo)this.argument);
                break;
            }
            default: {
                MediaSessionLegacyStub.k((ListenableFuture)this.owner, (ResultReceiver)this.argument);
            }
        }
    }
}
