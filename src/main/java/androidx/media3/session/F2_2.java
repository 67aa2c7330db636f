package androidx.media3.session;

/**
 * Runnable that picks one of three static calls by kind. first and second are cast only when run, so wrong
 * types fail then, not at construction.
 */
public final class F2_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public F2_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Values 0 and 1 are explicit; every other value reaches the MediaSessionService call.
        switch (this.kind) {
            case 0:
                MediaSessionImpl.i((MediaSessionImpl) this.first, (MediaSession.ControllerInfo) this.second);
                return;
            case 1:
                MediaSessionLegacyStub.w((MediaSessionLegacyStub) this.first, (PlayerWrapper) this.second);
                return;
            default:
                MediaSessionService.b((MediaSessionService) this.first, (MediaNotification.Provider) this.second);
                return;
        }
    }
}
