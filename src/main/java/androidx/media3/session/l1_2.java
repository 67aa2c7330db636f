/*
 * Carries an int index, a long position and one target, and serves three task interfaces that each
 * cast the target differently: a list of items, a controller or a session stub.
 */
package androidx.media3.session;

import java.util.List;

public final class l1_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionStub.ControllerPlayerTask, MediaSessionStub.SessionTask {
    public final Object target;
    public final int index;
    public final long position;

    /**
     * The target comes last in the constructor even though it is declared first.
     */
    public l1_2(int mediaIndex, long position, Object target) {
        this.target = target;
        this.index = mediaIndex;
        this.position = position;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        return MediaSessionStub.f0((List) this.target, this.index, this.position, mediaSessionImpl, controllerInfo, seq);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) {
        MediaControllerImplBase.G0((MediaControllerImplBase) this.target, this.index, this.position, iMediaSession, seq);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionStub.s0((MediaSessionStub) this.target, this.index, this.position, playerWrapper, controllerInfo);
    }
}
