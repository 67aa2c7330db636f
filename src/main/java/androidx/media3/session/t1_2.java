package androidx.media3.session;

public final class t1_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionStub.ControllerPlayerTask {
    public final Object owner;
    public final int first;
    public final int second;

    /**
     * The two ints come before the owner here but are stored in first and second. Both run methods pass
     * them in that order after the owner.
     */
    public t1_2(int first, int second, Object owner) {
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iSession, int seq) {
        MediaControllerImplBase.SurfaceCallback.a((MediaControllerImplBase.SurfaceCallback) this.owner, this.first, this.second, iSession, seq);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper player, MediaSession.ControllerInfo controller) {
        MediaSessionStub.a0((MediaSessionStub) this.owner, this.first, this.second, player, controller);
    }
}
