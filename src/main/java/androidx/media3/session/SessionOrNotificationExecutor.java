package androidx.media3.session;

import java.util.concurrent.Executor;

public final class SessionOrNotificationExecutor implements Executor {
    public final int a;
    public final Object b;

    public SessionOrNotificationExecutor(Object target, int kind) {
        this.a = kind;
        this.b = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Kind 0 hands the runnable to a MediaLibrarySessionImpl and any other kind to a
        // MediaNotificationManager. The target must be of that class.
        switch (this.a) {
            case 0:
                MediaLibrarySessionImpl.X((MediaLibrarySessionImpl) this.b, runnable);
                return;
            default:
                MediaNotificationManager.c((MediaNotificationManager) this.b, runnable);
                return;
        }
    }
}
