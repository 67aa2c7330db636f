/*
 * Defers one of two three-argument calls until run, on whatever thread executes the Runnable. Kind
 * 0 passes a library session, its future and the controller to MediaLibrarySessionImpl.P. Kind 1
 * passes a play/pause key handler, the controller and the KeyEvent to the handler's helper a.
 */
package androidx.media3.session;

import android.view.KeyEvent;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Each constructor fixes the kind. Field payload holds a future for kind 0 and a KeyEvent for kind 1,
 * and the controller is always in controllerInfo.
 */
public final class u2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * This is the only field with a declared type, so both branches pass it to their helper
     * without a cast.
     */
    public final MediaSession.ControllerInfo controllerInfo;

    public u2(MediaLibrarySessionImpl mediaLibrarySessionImpl, ListenableFuture listenableFuture, MediaSession.ControllerInfo controllerInfo) {
        this.kind = 0;
        this.target = mediaLibrarySessionImpl;
        this.payload = listenableFuture;
        this.controllerInfo = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaLibrarySessionImpl.P((MediaLibrarySessionImpl) this.target, (ListenableFuture) this.payload, this.controllerInfo);
                return;
            default:
                // The helper takes the controller before the KeyEvent, whereas kind 0's helper
                // takes the future before the controller.
                MediaSessionImpl.MediaPlayPauseKeyHandler.a((MediaSessionImpl.MediaPlayPauseKeyHandler) this.target, this.controllerInfo, (KeyEvent) this.payload);
                return;
        }
    }

    /**
     * Takes the controller before the KeyEvent, the same order the helper receives them in run.
     */
    public u2(MediaSessionImpl.MediaPlayPauseKeyHandler mediaPlayPauseKeyHandler, MediaSession.ControllerInfo controllerInfo, KeyEvent keyEvent) {
        this.kind = 1;
        this.target = mediaPlayPauseKeyHandler;
        this.controllerInfo = controllerInfo;
        this.payload = keyEvent;
    }
}
