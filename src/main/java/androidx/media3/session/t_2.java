package androidx.media3.session;

public final class t_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public t_2(int kind, Object first, Object second) {
        this.a = kind;
        this.b = first;
        this.c = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 takes a holder and a browser, and kind 1 a session and a controller. Any other
        // kind takes a legacy task and a controller. Mismatched types throw.
        switch (this.a) {
            case 0:
                MediaBrowser.Builder.a((MediaControllerHolder) this.b, (MediaBrowser) this.c);
                return;
            case 1:
                MediaSessionImpl.B((MediaSessionImpl) this.b, (MediaSession.ControllerInfo) this.c);
                return;
            default:
                MediaSessionLegacyStub.D((MediaSessionLegacyStub.SessionTask) this.b, (MediaSession.ControllerInfo) this.c);
                return;
        }
    }
}
