/*
 * Runnable carrying an untyped target that is cast by kind when run: kind 0 expects an
 * AndroidAutoConnectionStateObserver, kind 1 a MediaSessionImpl, and any other value a
 * MediaSessionService.
 */
package androidx.media3.session;

public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * The target's type is not checked here; a target that does not match the kind fails only when
     * run executes.
     */
    public d_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AndroidAutoConnectionStateObserver.AndroidAutoChangeReceiver.a((AndroidAutoConnectionStateObserver) this.target);
                return;
            case 1:
                MediaSessionImpl.c((MediaSessionImpl) this.target);
                return;
            default:
                MediaSessionService.c((MediaSessionService) this.target);
                return;
        }
    }
}
