package androidx.media3.session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each constructor fixes the kind. The list always sits in b, while c, d and e change meaning per
 * kind.
 */
public final class t3_2 implements Runnable {
    public final int a;
    public final Object c;
    public final Object d;
    public final Object e;
    public final List b;

    /**
     * Kind 0 keeps the shared counter in d and the array list in e.
     */
    public t3_2(MediaSessionLegacyStub.ControllerLegacyCbForBroadcast controllerLegacyCbForBroadcast, AtomicInteger atomicInteger, List list, ArrayList arrayList) {
        this.a = 0;
        this.c = controllerLegacyCbForBroadcast;
        this.d = atomicInteger;
        this.b = list;
        this.e = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                MediaSessionLegacyStub.ControllerLegacyCbForBroadcast.a((MediaSessionLegacyStub.ControllerLegacyCbForBroadcast) this.c, (AtomicInteger) this.d, this.b, (ArrayList) this.e);
                return;
            default:
                // Kind 1 keeps the task in d and the controller in e, so the call takes them in a
                // different order than the constructor.
                MediaSessionImpl mediaSessionImpl = (MediaSessionImpl) this.c;
                MediaSessionStub.MediaItemPlayerTask mediaItemPlayerTask = (MediaSessionStub.MediaItemPlayerTask) this.d;
                MediaSessionStub.n1(mediaSessionImpl, (MediaSession.ControllerInfo) this.e, mediaItemPlayerTask, this.b);
                return;
        }
    }

    public t3_2(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, MediaSessionStub.MediaItemPlayerTask mediaItemPlayerTask, List list) {
        this.a = 1;
        this.c = mediaSessionImpl;
        this.d = mediaItemPlayerTask;
        this.e = controllerInfo;
        this.b = list;
    }
}
