/*
 * Defers one of three two-argument static calls until run, chosen by an int kind. Kind 0 pairs a
 * MediaControllerHolder with a MediaBrowser. Kind 1 pairs a MediaSessionImpl with a controller.
 * Every other kind passes a legacy session task and a controller to D.
 */
package androidx.media3.session;

public final class t_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public t_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaBrowser.Builder.a((MediaControllerHolder) this.first, (MediaBrowser) this.second);
                return;
            case 1:
                MediaSessionImpl.B((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second);
                return;
            default:
                MediaSessionLegacyStub.D((MediaSessionLegacyStub.SessionTask) this.first, (MediaSession.ControllerInfo) this.second);
                return;
        }
    }
}
