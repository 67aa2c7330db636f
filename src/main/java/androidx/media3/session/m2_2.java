/*
 * Runnable with two construction shapes, each of which fixes the kind so that run can cast its
 * stored objects back. Kind 0 holds a library session, a ListenableFuture, controller info and a
 * sequence number. Kind 1 holds a notification manager, a start id, a session and a notification.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.ListenableFuture;

public final class m2_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    /**
     * Shared int slot: it holds the sequence number for kind 0 and the start id for kind 1.
     */
    public final int number;

    public m2_2(MediaLibrarySessionImpl sessionImpl, ListenableFuture future, MediaSession.ControllerInfo info, int seq) {
        this.kind = 0;
        this.target = sessionImpl;
        this.first = future;
        this.second = info;
        this.number = seq;
    }

    public m2_2(MediaNotificationManager notificationManager, int startId, MediaSession session, MediaNotification notification) {
        this.kind = 1;
        this.target = notificationManager;
        this.number = startId;
        this.first = session;
        this.second = notification;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Arguments are passed in the kind 0 constructor's order: session, future,
                // controller info, sequence number.
                MediaLibrarySessionImpl.T((MediaLibrarySessionImpl) this.target, (ListenableFuture) this.first, (MediaSession.ControllerInfo) this.second, this.number);
                return;
            default:
                // The start id is stored in number but is passed second here, ahead of the session
                // and the notification.
                MediaNotificationManager.a((MediaNotificationManager) this.target, this.number, (MediaSession) this.first, (MediaNotification) this.second);
                return;
        }
    }
}
