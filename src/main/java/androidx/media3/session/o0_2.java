/*
 * Pairs an owner with a long so the object can act as a controller-side remote session task or as
 * a legacy-stub session task. The owner must be a MediaControllerImplBase for the first and a
 * MediaSessionLegacyStub for the second.
 */
package androidx.media3.session;

public final class o0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionLegacyStub.SessionTask {
    public final Object owner;
    public final long value;

    public o0_2(Object owner, long value) {
        this.owner = owner;
        this.value = value;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.b1((MediaControllerImplBase) this.owner, this.value, iSession, seq);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.m((MediaSessionLegacyStub) this.owner, this.value, controller);
    }
}
