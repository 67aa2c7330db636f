package androidx.media3.session;

/**
 * Runnable that picks one of three static calls by a. b and c are cast only when run, so wrong
 * types fail then, not at construction.
 */
public final class F2_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    public F2_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Values 0 and 1 are explicit; every other value reaches the MediaSessionService call.
        switch (this.a) {
            case 0:
                MediaSessionImpl.i((MediaSessionImpl) this.b, (MediaSession.ControllerInfo) this.c);
                return;
            case 1:
                MediaSessionLegacyStub.w((MediaSessionLegacyStub) this.b, (PlayerWrapper) this.c);
                return;
            default:
                MediaSessionService.b((MediaSessionService) this.b, (MediaNotification.Provider) this.c);
                return;
        }
    }
}
