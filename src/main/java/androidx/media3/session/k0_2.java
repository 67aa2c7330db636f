/*
 * Object pair that acts as either a controller-side remote session task or a session-side remote
 * controller task.
 */
package androidx.media3.session;

import java.util.List;

public final class k0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionImpl.RemoteControllerTask {
    public final Object first;
    public final Object second;

    public k0_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) {
        MediaControllerImplBase.q1((MediaControllerImplBase) this.first, (List) this.second, iMediaSession, seq);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int seq) {
        MediaSessionImpl.h((PlayerWrapper) this.first, (PlayerWrapper) this.second, controllerCb, seq);
    }
}
