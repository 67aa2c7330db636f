package androidx.media3.session;

import android.view.KeyEvent;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Each constructor fixes the kind. Field d holds a future for kind 0 and a KeyEvent for kind 1,
 * and the controller is always in b.
 */
public final class u2 implements Runnable {
    public final int a;
    public final Object c;
    public final Object d;
    public final MediaSession.ControllerInfo b;

    public u2(MediaLibrarySessionImpl mediaLibrarySessionImpl, ListenableFuture listenableFuture, MediaSession.ControllerInfo controllerInfo) {
        this.a = 0;
        this.c = mediaLibrarySessionImpl;
        this.d = listenableFuture;
        this.b = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                MediaLibrarySessionImpl.P((MediaLibrarySessionImpl) this.c, (ListenableFuture) this.d, this.b);
                return;
            default:
                // The controller is passed before the key event, unlike the order in the
                // constructor.
                MediaSessionImpl.MediaPlayPauseKeyHandler.a((MediaSessionImpl.MediaPlayPauseKeyHandler) this.c, this.b, (KeyEvent) this.d);
                return;
        }
    }

    public u2(MediaSessionImpl.MediaPlayPauseKeyHandler mediaPlayPauseKeyHandler, MediaSession.ControllerInfo controllerInfo, KeyEvent keyEvent) {
        this.a = 1;
        this.c = mediaPlayPauseKeyHandler;
        this.b = controllerInfo;
        this.d = keyEvent;
    }
}
