/*
 * Defers one of two four-argument static calls; which one is fixed by the constructor used, not by
 * a passed kind. Both constructors fill the same fields with different meanings, and run casts
 * them back to match.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

public final class p2_2 implements Runnable {
    // Selects which call run() makes; set by the constructor used.
    public final int a;
    /**
     * Typed as MediaSessionImpl so both constructors can store here; case 0 casts it back to
     * MediaLibrarySessionImpl.
     */
    public final MediaSessionImpl c;
    public final ListenableFuture b;
    /**
     * For kind 0, d is a ControllerInfo and e a String; for kind 1, d is the result object and e a
     * Consumer.
     */
    public final Object d;
    public final Object e;

    public p2_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, ListenableFuture listenableFuture, MediaSession.ControllerInfo controllerInfo, String str) {
        this.a = 0;
        this.c = mediaLibrarySessionImpl;
        this.b = listenableFuture;
        this.d = controllerInfo;
        this.e = str;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                MediaLibrarySessionImpl.W((MediaLibrarySessionImpl) this.c, this.b, (MediaSession.ControllerInfo) this.d, (String) this.e);
                return;
            default:
                // The future held in b is passed last here but second in case 0.
                MediaSessionStub.o1(this.c, (com.google.common.util.concurrent.L_2) this.d, (Consumer) this.e, this.b);
                return;
        }
    }

    /**
     * Stores its arguments in a different field order from the other constructor, so field names
     * do not follow parameter order.
     */
    public p2_2(MediaSessionImpl mediaSessionImpl, com.google.common.util.concurrent.L_2 resultFuture, Consumer consumer, ListenableFuture listenableFuture) {
        this.a = 1;
        this.c = mediaSessionImpl;
        this.d = resultFuture;
        this.e = consumer;
        this.b = listenableFuture;
    }
}
