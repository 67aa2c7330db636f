/*
 * Pairs a session implementation with one controller's info so the pair can be posted as a
 * Runnable. When run, kind 0 calls ConnectedControllersManager.d and any other kind calls
 * MediaSessionImpl.q, each with the session first and the controller second.
 */
package androidx.media3.session;

public final class SessionControllerRunnable implements Runnable {
    public final int kind;
    public final MediaSessionImpl session;
    public final MediaSession.ControllerInfo controller;

    public SessionControllerRunnable(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int kind) {
        this.kind = kind;
        this.session = mediaSessionImpl;
        this.controller = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ConnectedControllersManager.d(this.session, this.controller);
                return;
            default:
                MediaSessionImpl.q(this.session, this.controller);
                return;
        }
    }
}
