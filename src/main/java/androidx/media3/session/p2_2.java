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
    public final int kind;
    /**
     * Typed as MediaSessionImpl so both constructors can store here; case 0 casts it back to
     * MediaLibrarySessionImpl.
     */
    public final MediaSessionImpl session;
    public final ListenableFuture future;
    /**
     * For kind 0, first is a ControllerInfo and second a String; for kind 1, first is the result object and second a
     * Consumer.
     */
    public final Object first;
    public final Object second;

    public p2_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, ListenableFuture listenableFuture, MediaSession.ControllerInfo controllerInfo, String str) {
        this.kind = 0;
        this.session = mediaLibrarySessionImpl;
        this.future = listenableFuture;
        this.first = controllerInfo;
        this.second = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaLibrarySessionImpl.W((MediaLibrarySessionImpl) this.session, this.future, (MediaSession.ControllerInfo) this.first, (String) this.second);
                return;
            default:
                // The future is passed last here but second in case 0.
                MediaSessionStub.o1(this.session, (com.google.common.util.concurrent.L_2) this.first, (Consumer) this.second, this.future);
                return;
        }
    }

    /**
     * Stores its arguments in a different field order from the other constructor, so field names
     * do not follow parameter order.
     */
    public p2_2(MediaSessionImpl mediaSessionImpl, com.google.common.util.concurrent.L_2 resultFuture, Consumer consumer, ListenableFuture listenableFuture) {
        this.kind = 1;
        this.session = mediaSessionImpl;
        this.first = resultFuture;
        this.second = consumer;
        this.future = listenableFuture;
    }
}
