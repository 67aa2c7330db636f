/*
 * Two-object holder implementing two unrelated task interfaces; what first and second mean depends
 * on which run overload is called.
 */
package androidx.media3.session;

import androidx.media3.common.TrackSelectionParameters;

public final class e0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionStub.SessionTask {
    public final Object first;
    public final Object second;

    public e0_2(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl sessionImpl, MediaSession.ControllerInfo controller, int seq) {
        return MediaSessionStub.m0((MediaSessionStub.SessionTask) this.first, (MediaSessionStub.MediaItemPlayerTask) this.second, sessionImpl, controller, seq);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iSession, int sequenceNumber) {
        MediaControllerImplBase.n0((MediaControllerImplBase) this.first, (TrackSelectionParameters) this.second, iSession, sequenceNumber);
    }
}
