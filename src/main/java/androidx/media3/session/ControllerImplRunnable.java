/*
 * Wraps a controller implementation as a Runnable so it can be posted and run later; the kind
 * fixed at construction picks which static routine receives the implementation.
 */
package androidx.media3.session;

public final class ControllerImplRunnable implements Runnable {
    public final int kind;
    public final MediaController.MediaControllerImpl impl;

    public ControllerImplRunnable(MediaController.MediaControllerImpl mediaControllerImpl, int kind) {
        this.kind = kind;
        this.impl = mediaControllerImpl;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 needs a MediaControllerImplBase and every other kind casts to
        // MediaControllerImplLegacy, so a mismatched pair fails with ClassCastException only when
        // run executes.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.Z((MediaControllerImplBase) this.impl);
                return;
            default:
                MediaControllerImplLegacy.c((MediaControllerImplLegacy) this.impl);
                return;
        }
    }
}
