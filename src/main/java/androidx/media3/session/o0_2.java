package androidx.media3.session;

/**
 * Carries an owner and a long. The run method that is called decides whether the owner is read as
 * a controller or as a legacy stub, so the two must agree.
 */
public final class o0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionLegacyStub.SessionTask {
    public final Object b;
    public final long a;

    public o0_2(Object owner, long value) {
        this.b = owner;
        this.a = value;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.b1((MediaControllerImplBase) this.b, this.a, iSession, seq);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.m((MediaSessionLegacyStub) this.b, this.a, controller);
    }
}
