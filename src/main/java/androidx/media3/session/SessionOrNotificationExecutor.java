/*
 * Routes each Runnable to one of two owners, picked by an int kind. Kind 0 hands it to
 * MediaLibrarySessionImpl.X with the library session, and any other kind hands it to
 * MediaNotificationManager.c with the manager. The target must match the kind, or the cast throws.
 */
package androidx.media3.session;

import java.util.concurrent.Executor;

public final class SessionOrNotificationExecutor implements Executor {
    public final int kind;
    public final Object target;

    public SessionOrNotificationExecutor(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                MediaLibrarySessionImpl.X((MediaLibrarySessionImpl) this.target, runnable);
                return;
            default:
                MediaNotificationManager.c((MediaNotificationManager) this.target, runnable);
                return;
        }
    }
}
