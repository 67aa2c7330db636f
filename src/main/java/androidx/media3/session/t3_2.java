package androidx.media3.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each constructor fixes the kind. The list field serves both kinds, while target, first and second change meaning per
 * kind.
 */
public final class t3_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final List list;

    /**
     * Kind 0 keeps the shared counter in first and the array list in second.
     */
    public t3_2(MediaSessionLegacyStub.ControllerLegacyCbForBroadcast controllerLegacyCbForBroadcast, AtomicInteger atomicInteger, List list, ArrayList arrayList) {
        this.kind = 0;
        this.target = controllerLegacyCbForBroadcast;
        this.first = atomicInteger;
        this.list = list;
        this.second = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.ControllerLegacyCbForBroadcast.a((MediaSessionLegacyStub.ControllerLegacyCbForBroadcast) this.target, (AtomicInteger) this.first, this.list, (ArrayList) this.second);
                return;
            default:
                // Kind 1 keeps the task in first and the controller in second, so the call takes them in a
                // different order than the constructor.
                MediaSessionImpl mediaSessionImpl = (MediaSessionImpl) this.target;
                MediaSessionStub.MediaItemPlayerTask mediaItemPlayerTask = (MediaSessionStub.MediaItemPlayerTask) this.first;
                MediaSessionStub.n1(mediaSessionImpl, (MediaSession.ControllerInfo) this.second, mediaItemPlayerTask, this.list);
                return;
        }
    }

    public t3_2(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, MediaSessionStub.MediaItemPlayerTask mediaItemPlayerTask, List list) {
        this.kind = 1;
        this.target = mediaSessionImpl;
        this.first = mediaItemPlayerTask;
        this.second = controllerInfo;
        this.list = list;
    }
}
